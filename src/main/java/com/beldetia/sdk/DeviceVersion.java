package com.beldetia.sdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.beldetia.io.usb.UsbManager2;

import java.util.List;

/**
 * <p>
 * Specifies the device version enum.
 * </p>
 * 
 */
public enum DeviceVersion
{
	///* Unknow device version. */
	UNKNOWN	(-1),
	///* Auto detect device version. */
	AUTO	(0),

	///* Daydream style device. */
	DAYDREAM_STYLE					(0x1000),

	///* Develop kit 2 device. */
	DEVELOPMENT_KIT_2				(0x2000),
	///* Develop kit 3 device. */
	DEVELOPMENT_KIT_3				(0x3000),
	///* Develop kit 4 device.       ( Android Phone Link with BLE ) */
	DEVELOPMENT_KIT_4				(0x4000),
	///* Develop kit 4 device (DIS01) (Android Phone Link with micro USB). */
	DEVELOPMENT_KIT_4_DIS01			(0x4001),
	///* Develop kit 4 device. (XIM RD06) (Camera bond to head with CSI). */
	XIM_RD06						(0x4002),

	///* Consumer version 1 device. */
	CONSUMER_VERSION_1				(0x4010),
	;

	private final int value;
	DeviceVersion(int value) {
		this.value = value;
	}
	public int getValue() {
		return value;
	}
	/**
	 * Linear scan over values(); any int with no matching constant, including negative ones other
	 * than -1, maps to UNKNOWN rather than throwing.
	 */
	public static DeviceVersion valueOf(int version) {
		for (DeviceVersion e : values())
			if ((version == e.value)) return e;
		return UNKNOWN;
	}

	/** Check current device version. */
	public static DeviceVersion current(Context ctx)
	{
		// Init must precede reading UsbManager2.main, which is then used for the device list.
		UsbManager2.init(ctx);
		List<UsbDevice> deviceList = UsbManager2.main.getDeviceList();
		
		// The first attached device with vendor 0x1F3B and a listed product id decides the result;
		// later devices are not looked at.
		for (UsbDevice d : deviceList) {
			switch (d.getVendorId()) {
			case 0x1F3B:{
				switch (d.getProductId()) {
				case 0x10F1:return DEVELOPMENT_KIT_4;
				case 0x10F2:return CONSUMER_VERSION_1;
				case 0x10FF:return DEVELOPMENT_KIT_3;
				}
			}
			}
		}
		
		// With no matching USB device, including an empty list, the result is DAYDREAM_STYLE,
		// never UNKNOWN or AUTO.
		return DAYDREAM_STYLE;
	}
	
}
