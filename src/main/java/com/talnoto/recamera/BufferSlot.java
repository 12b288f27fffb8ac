package com.talnoto.recamera;

final class BufferSlot {
	final PictureBuffer owner;
	// Flag locked/unlocked
	private boolean	 locked;
	// Timestamp de creación
	public long		timestamp;
	// Longitud de los datos
	public int		length;
	
    // Constructor
    BufferSlot(PictureBuffer owner)
    {
    	this.owner = owner;
    }
	
	/** Estados. **/
	public final void setLocked(boolean lockedstate)
	{
		locked = lockedstate;
		// Changes usedCount on every call, whatever the previous state; a locked slot counts as
		// used.
		owner.usedCount += locked ? 1 : -1;
	}
    
    public final String toString()
    {
    	return locked + "," + length;
    }
}
