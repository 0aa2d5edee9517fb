package com.beldetia.io;

/**
 * A view on a byte buffer: the bytes from offset, count of them.
 */
public class BufferPointer {
	/**
	 * Shared by reference: whoever fills it keeps the array, and may overwrite it later.
	 */
	public byte[] buffer;
	public int offset;
	/**
	 * Only bytes offset to offset + count - 1 are valid; the array may be longer.
	 */
	public int count;
}
