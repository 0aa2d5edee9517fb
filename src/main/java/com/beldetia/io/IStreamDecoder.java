/*
 * Contract for a decoder: set two arguments, decode from a stream, then fetch the decoded bytes
 * and recycle.
 */
package com.beldetia.io;

public interface IStreamDecoder {
	
	IStreamDecoder setDecodeArgs(int arg1, int arg2);
	
	boolean decodeStream(IStreamable stream);
	
	void getDecodedBuffer(BufferPointer buffer);
	
	void recycle();
	
}
