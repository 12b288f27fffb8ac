package com.talnoto.recamera;

/**
 * Unidad/estructura tratada por el buffer; una imagen con sus cosas.
 */
final class Frame {
	/**
	 * data is the slot's own array; only its first length bytes belong to this frame.
	 */
	final PictureBuffer owner;
	
	/** Datos de la imagen **/
	public byte[] data;
	/** Timestamp. **/
	public long	timestamp;
	/** Longitud útil. **/
	public int	length;
	
    // Constructor
    Frame(PictureBuffer owner)
    {
    	this.owner = owner;
    }
}
