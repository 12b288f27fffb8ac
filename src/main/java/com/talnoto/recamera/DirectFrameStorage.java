/*
 * Keeps one frame's bytes in a direct NIO ByteBuffer, for PictureBuffer's non-heap storage type.
 */
package com.talnoto.recamera;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Almacenamiento usando buffers NIO.
 *
 */
final class DirectFrameStorage implements FrameStorage {
	final PictureBuffer owner;
	
	/** Puntero al buffer de datos. **/
	private ByteBuffer buffer;
	
	DirectFrameStorage(PictureBuffer owner)
	{
		this.owner = owner;
	}
	
	public final void allocate(int size)
	{
		buffer = ByteBuffer.allocateDirect(size);
	}
	
	public final void write(byte[] newData, int size)
	{
		((Buffer) buffer).position(0);
		buffer.put(newData, 0, size);
	}
	
	public final boolean isAllocated()
	{
		return buffer != null;
	}
	
	public final int capacity()
	{
		return buffer.capacity();
	}
	
	public final byte[] array()
	{
		return buffer.array();
	}
}
