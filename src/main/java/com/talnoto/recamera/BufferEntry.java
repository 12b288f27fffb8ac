package com.talnoto.recamera;

/** Entrada en el array del heap. **/
final class BufferEntry {
	/**
	 * One ring position: storage holds the bytes, slot their length and timestamp.
	 */
	final PictureBuffer owner;
	
	/** Puntero al buffer de datos. **/
	public FrameStorage storage;
	
	/** Descriptor del buffer de datos. **/
	public BufferSlot slot;
	
	/** CTOR. **/
	BufferEntry(PictureBuffer owner)
	{
		this.owner = owner;
	}
}
