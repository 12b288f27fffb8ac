package com.talnoto.recamera;

/** Permite elegir multibuffer o singlebuffer (una sola imagen). **/
final class BufferMode {
	/**
	 * Plain int values compared against the mode given to PictureBuffer.
	 */
	public final static int MULTI_BUFFER = 1;
	public final static int SINGLE_BUFFER = 2;
	
	private final static int values[] = {
		MULTI_BUFFER,
		SINGLE_BUFFER
	};
	
	protected BufferMode() {}
}
