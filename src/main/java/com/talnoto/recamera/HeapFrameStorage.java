/*
 * Keeps one frame's bytes in a plain Java array, which is replaced whenever allocate is called.
 */
package com.talnoto.recamera;

/**
 * Almacenamiento sobre array clásico de java.
 *
 */
final class HeapFrameStorage implements FrameStorage {
	final PictureBuffer owner;
	
	/** Puntero al buffer de datos. **/
	byte[] data;
	
	HeapFrameStorage(PictureBuffer owner)
	{
		this.owner = owner;
	}
	
	public final void allocate(int size)
	{
		data = new byte[size];
	}
	
	public final void write(byte[] newData, int size)
	{
		System.arraycopy(newData, 0, data, 0, size);
	}
	
	public final boolean isAllocated()
	{
		return data != null;
	}
	
	public final int capacity()
	{
		return data.length;
	}
	
	public final byte[] array()
	{
		// The internal array itself is returned, so a Frame built from it sees any later write to
		// this entry.
		return data;
	}
}
