package com.beldetia.sdk;

/**
 * <p>
 * Specifies the launch mode enum.
 * </p>
 * 
 */
public enum LaunchMode
{
	///* Boot by android default. */
	ANDROID_DEFAULT	(0),

	///* Boot by daydream launcher. */
	DAYDREAM_SERVICE (0x0001),
	///* Boot by gearvr launcher. */
	GEARVR_FRAMEWORK (0x0002),

	///* Unity engine boot mode. */
	UNITY_ENGINE (		0x0003),
	
	///* Boot by XIME blob service. */
	BLOB_SERVICE (0x0004),

	///* Boot by daydream service and controller. */
	DAYDREAM_ONLY (0x0005),
	
	///* Launch android client BLE testing mode */
	CLIENT_BLE (0x0006),
	
	///* Launch android client usb testing mode */
	CLIENT (0x0007),
	;

	private final int value;
	LaunchMode(int value) {
		this.value = value;
	}
	public int getValue() {
		return value;
	}
	/**
	 * Unmatched ints fall back to ANDROID_DEFAULT, so an unknown launch mode behaves like value 0
	 * rather than failing.
	 */
	public static LaunchMode valueOf(int value) {
		for (LaunchMode e : values())
			if ((value == e.value)) return e;
		return ANDROID_DEFAULT;
	}
	
}
