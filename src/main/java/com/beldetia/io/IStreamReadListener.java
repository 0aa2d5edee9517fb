/*
 * Callbacks for data read from a stream, optionally per channel.
 */
package com.beldetia.io;

public interface IStreamReadListener {
	
	void onStreamRead(int channel, IStreamable stream);
	
	void onStreamRead(IStreamable stream);
	
	
}
