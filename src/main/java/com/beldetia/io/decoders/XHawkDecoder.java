/*
 * Feeds each raw USB read to the native blob tracker through BlobApi.pushStream2 and keeps no
 * decoded result in Java, so decodeStream always returns false. obtain sizes the decoder for 4
 * blobs.
 */
package com.beldetia.io.decoders;

import com.beldetia.io.BufferPointer;
import com.beldetia.io.IStreamDecoder;
import com.beldetia.io.IStreamable;
import com.beldetia.natives.BlobApi;

/**
 * The basic module of XDevice HawkTracker Decoder.
 *
 */
public class XHawkDecoder extends StreamDecoder
{
	private static final String TAG = XHawkDecoder.class.getSimpleName();
	/**The blobs number.*/
	protected int[] mCount;
	/**
	 * The blobs positions.
	 */
	protected float[] mPos;
	/**The Blob id.*/
	protected int[] mId;
	       
	public static IStreamDecoder obtain(IStreamable stream)
	{
		return new XHawkDecoder(stream,4);
	}
	public XHawkDecoder(IStreamable stream,int maxCount_4)
	{
		// With maxCount_4 = 4, the decode buffer is 4*16+4 = 68 bytes, alongside 4 ids and 12
		// position floats, three per blob.
		super(maxCount_4*16+4);
		mCount = new int[1];
		mId = new int[maxCount_4];
		mPos = new float[maxCount_4*3];
	}
	@Override
	public boolean decodeStream(IStreamable stream) 
	{
		BufferPointer buffer = new BufferPointer(); 
		stream.getReadBuffer(buffer);
		BlobApi.pushStream2(buffer.buffer, buffer.offset, buffer.count); 
		return false;
	} 
	@Override
	public void recycle() {
		super.recycle();
	}
}
