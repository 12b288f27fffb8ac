/*
 * Per-entry byte storage for PictureBuffer, backed by a heap array or an NIO buffer.
 */
package com.talnoto.recamera;

/**
 * Almacenamiento de datos configurable.
 *
 */
interface FrameStorage
{
	void 	allocate(int size);
	void 	write(byte[] data, int size);
	boolean isAllocated();
	int 	capacity();
	byte[]	array();

}
