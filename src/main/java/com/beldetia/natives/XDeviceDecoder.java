/*
 * Declares native decoders from the xdevice library. They turn count bytes of controller input at
 * offset in inBuffer into state, written either to a passed object or to an output byte array.
 */
package com.beldetia.natives;

/*!
    Summary:
        Native controller state decoders for XDevice.
*/
public class XDeviceDecoder {
	public native static int decodeControllerState(Object state,int handle,int decoderType, byte[] inBuffer,int offset,int count);
	public native static int decodeControllerState_01(byte[] outBuffer,byte[] inBuffer,int offset,int count);
	public native static int decodeControllerState_02Auto(int handle, byte[] outBuffer,byte[] inBuffer,int offset,int count);
	public native static int decodeControllerState_03Daydream(int handle,byte[] outBuffer,byte[] inBuffer,int offset,int count);
	static {
		System.loadLibrary("xdevice");
	}
}
