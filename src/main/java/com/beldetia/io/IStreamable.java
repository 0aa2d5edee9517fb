/*
 * Common contract for an openable byte stream: open and close, read and write (also per channel),
 * and an address and enabled flag. State changes and incoming reads are reported through listeners
 * set on the stream.
 */
package com.beldetia.io;

import android.content.Context;

public interface IStreamable {
	
	
	Context getContext();
	
	boolean isOpen();
	
	void open();
	
	void close();
	
	int read(byte[] buffer, int offset, int count);
	
	int write(byte[] buffer, int offset, int count);
	
	int writeChannel(int channel, byte[] buffer, int offset, int count);
	
	/**
	 * Copies the buffer, offset and count of the data just read into the given pointer; read
	 * listeners call it inside their callback.
	 */
	void getReadBuffer(BufferPointer pointer);
	
	void setOnStreamStateChangedListener(IStreamStateChangedListener listener);
	
	void setOnStreamReadListener(IStreamReadListener listener);
	
	
	String getAddress();
	
	void setAddress(String value);
	
	
	boolean isEnabled();
	
	void setEnabled(boolean value);
	
}
