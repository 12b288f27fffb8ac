/*
 * Integer storage kinds for PictureBuffer; any value other than HEAP gives NIO storage.
 */
package com.talnoto.recamera;

final class StorageType {
	public final static int HEAP = 1;
	public final static int DIRECT = 2;
	
	private final static int values[] = {
		HEAP,
		DIRECT
	};
	
	protected StorageType() {}
}
