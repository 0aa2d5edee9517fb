/*
 * Callback for a USB device being detached.
 */
package com.beldetia.io.usb;

import android.hardware.usb.UsbDevice;

public interface IUsbDeviceDetachedListener {
	
	void onUsbDeviceDetached(UsbDevice device);
	
}
