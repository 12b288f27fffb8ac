package com.talnoto.recamera;

/**
 * Parameters for one background save; data is the caller's array, not a copy.
 */
final class SaveRequest {
	final PictureSaver saver;
	// Bytes
	public byte[] data;
	// Offset inicial del array
	public int offset;
	// Longitud de los datos
	public int length;
	// Anchura
	public int width;
	// Altura
	public int height;
	//Formato
	public int format;
	//Momento de la captura de la imagen
	public long timestamp;
	
	SaveRequest(PictureSaver saver)
	{
		this.saver = saver;
	}
}
