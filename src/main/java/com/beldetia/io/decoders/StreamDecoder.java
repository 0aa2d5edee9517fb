package com.beldetia.io.decoders;

import com.beldetia.io.BufferPointer;
import com.beldetia.io.IStreamDecoder;
import com.beldetia.io.IStreamable;
import com.beldetia.io.StreamProxy;
import com.beldetia.io.ble.BleStream;
import com.beldetia.io.usb.UsbStream;

public class StreamDecoder implements IStreamDecoder
{
	/**The temporary buffer .*/ 
	protected byte[] mDecodeBuffer;
    /**The decode arguments.*/ 
	protected int[] mDecodeArgs;
	/**The size of the decoding buffer.*/
	protected int mDecodeBufferSize;
	/**
	 * Create a decoder. If the input stream is a {@link StreamProxy}, the inheritable decoder will be created according to the inner stream of the {@link StreamProxy}. If it is a {@link BleStream}, a {@link XCobraDecoder} will be created. If it is a {@link UsbStream}, a {@link XHawkDecoder} will be created.
	 * @param stream The input stream.
	 * @return Created stream decoder.
	 */
	public static IStreamDecoder obtain(IStreamable stream)
	{
		// Unwraps any number of nested proxies recursively; a stream of none of the known kinds
		// gets a plain decoder with no buffer.
		return stream instanceof StreamProxy ? obtain(((StreamProxy)stream).getStream()) : stream instanceof BleStream ? XCobraDecoder.obtain(stream) : stream instanceof UsbStream ? XHawkDecoder.obtain(stream) : new StreamDecoder(0);
	}
	/**
	 * Create decode. 
	 * @param decoderBufferSize The size of the decoding buffer.
	 */
	public StreamDecoder(int decoderBufferSize)
	{
		// A size of zero or less leaves mDecodeBuffer null and mDecodeBufferSize 0, so
		// getDecodedBuffer then hands out a null buffer with count 0.
		if(decoderBufferSize>0){
			mDecodeBufferSize = decoderBufferSize;
		    mDecodeBuffer = new byte[decoderBufferSize];
		}
		// Always two slots: slot 0 selects the decode variant, slot 1 identifies the device passed
		// to the native calls.
		mDecodeArgs = new int[2];
	}
	@Override
	public IStreamDecoder setDecodeArgs(int arg1,int arg2) {
		mDecodeArgs[0] = arg1;
		mDecodeArgs[1] = arg2;
		return this;
	}
	@Override
	public boolean decodeStream(IStreamable stream) {
		// The base decoder decodes nothing and reports every packet as handled.
		return true; 
	}
	@Override
	public void getDecodedBuffer(BufferPointer buffer) {
		buffer.buffer = mDecodeBuffer;
		buffer.offset = 0;
		buffer.count = mDecodeBufferSize;
	}
	@Override
	public void recycle() {
		
	}  
}
