package com.beldetia.io;

/**
 * BleStream reports only 2, 3, -1 and -2 through this listener.
 */
public interface IStreamStateChangedListener {
	
	/** States: 1 scanning, 2 connecting, 3 connected, -1 lost or failed, -2 closed. */
	void onStreamStateChanged(IStreamable stream, int state);
	
}
