package com.beldetia.sdk;

/**
 * 
 * JNI methods of underlying native C++ dynamic library api.
 * 
 */
class NativeXDeviceApi {
	
	static {
		// Runs once when the class is first used; every native method here needs the library, and
		// a load failure surfaces as UnsatisfiedLinkError at that first use.
		System.loadLibrary("xdevice");
	}
	
	/** Initialize the native dynamic library. */
	public static native int internalInit();
	/** Clean up the native dynamic library. */
	public static native int internalExit();
	
	
	/** Gets the application context. Set @lasest to true to get most recently created context, false to get most first created. */
	public static native long internalGetContext(boolean lasest);

	/** Dispatches native event listener. */
	public static native int internalDispatchEventListener( int eventHandle , int eventCode );

	/** Get current calibration result, returns 4x4 calibration matrix, includes position and rotation. */
	public static native boolean internalGetCalibrationResult(int nodeType, Object calibration);

	/**
	 * Set the decoder decoder instance feature.
	 */
	public static native boolean internalSetDecoderFeature(int feature);
	/**
	 * Unset the decoder decoder instance feature.
	 */
	public static native boolean internalUnSetDecoderFeature(int feature);

	/** Sets orientation raw-data for HMD tracker, and returns true if successfully updated, otherwise returns false. */
	public static native boolean internalSetHmdRotationRawData(Object rawData);
	/** Sets orientation data for the head of controller. */
	public static native boolean internalSetHeadRotation(float[] rot);
	/** Gets HMD position prediction data. */
	public static native int internalGetHmdPredictionPosition(float[] pos);
	/** Gets yaw-only rotation data for HMD orientation. */
	public static native float internalGetHmdYaw(float[] rot);
	/** Gets recenter yaw-0 rotation data for HMD orientation. While @pitchFix == 0:Original degrees, 1:Force head pitch from horizontal, 2:Force head pitch from vertical. */
	public static native float internalGetHmdYaw0(float[] rot, float pitchFix);

	/** Gets (tracked) node position data. */
	public static native int internalGetNodePosition(int prevFrameCount, int nodeType, int handle, float[] pos);

	/** Resets pose tracker session, assign initial camera position, returns tracking result code. */
	public static native int internalSetTrackerPose(int trackerType, float altitude, float distance, float pitch);
	/** Sends recenter message. */
	public static native int internalSendRecenterMessage(int poseType, float yaw, int resetAltitude);
	/** Sends binary buffer to Native XDEVICE library. */
	public static native int internalSendBuffer(int messageType, byte[] buffer, int offset, int length);
	/** Sends message to Native XDEVICE library. */
	public static native int internalSendMessage(int what, int param1, int param2, int param3);
	/** Serialize message to target vector buffer. Returns vector serializable element count. */
	public static native int internalSerializeMessage(byte[] o_vector, int offset, int length, int what, int param1, int param2, int param3);

	/** Gets recenter event. */
	public static native boolean internalGetRecenterEvent(Object param, Object event);

	/** Gets prediction event. */
	public static native boolean internalGetPredictionEvent(int predictionType, long predictionTimeStamp, Object event);

	/** User internal callback from native peripheral scanning function. */
	public static native void internalUserCallback(int code, int arg1, int arg2);

	/** Gets input device handle by id. */
	public static native int internalGetInputDeviceHandle(String deviceId);
	/** Updates input buffer. */
	public static native int internalUpdateInputBuffer(int deviceHandle, byte[] buffer, int offset, int length);
	/** Updates input buffer to specified channel. */
	public static native int internalUpdateChannelInputBuffer(int deviceHandle, int channel, byte[] buffer, int offset, int length);
	/** Removes and disconnects specified input device from plugged input device list. @param deviceHandle : If @handle specified 0 value, app will remove and disconnect all connected input devices, ignore @notifyRemoved value. */
	public static native int internalRemoveInputDeviceAt(int deviceHandle, boolean notifyRemoved);
	/** Update engine current input device state. */
	public static native int internalUpdateInputState(int deviceHandle);
	/** Get input device state, returns [ID:InputID,hValue:HID_A,iValue:HID_B, iValue:HID_C, fValues:Axes~] . */
	public static native int internalGetInputState(int deviceHandle, Object state);
	/** Get input device state, returns [ID:InputID,hValue:HID_A,iValue:HID_B, iValue:HID_C, fValues:Axes~] . */
	public static native int internalGetInputState1(int deviceHandle, Object state);
	/** Resets the state of a input device. */
	public static native int internalResetInputState(int deviceHandle);

	/** Gets general runtime string value. */
	public static native String internalGetString(int handle, int field, String defVal);
	/** Sets general runtime string value. */
	public static native void internalSetString(int handle, int field, String sVal);
	/** Gets general runtime integer value. */
	public static native int internalGetInt(int handle, int field, int defVal);
	/** Sets general runtime integer value. */
	public static native void internalSetInt(int handle, int field, int iVal);
	/** Gets general runtime boolean value. */
	public static native boolean internalGetBool(int handle, int field, boolean defVal);
	/** Sets general runtime boolean value. */
	public static native void internalSetBool(int handle, int field, boolean bVal);
	/** Gets general runtime float value. */
	public static native float internalGetFloat(int handle, int field, float defVal);
	/** Sets general runtime float value. */
	public static native void internalSetFloat(int handle, int field, float fVal);
	/** Sets general runtime object value. */
	public static native void internalSetObject(int handle, int field, Object[] oEles, int eleIdx, int eleCount);
	/** Gets general runtime object value. */
	public static native void internalGetObject(int handle, int field, Object[] oEles, int eleIdx, int eleCount);

	/** Runs HID dfu task. */
	public static native boolean internalProcessDfu(int shutdown, int opcode, String inputFileName);

	/** Internal method gets 1 us precision monotonic tick count. */
	public static native long internalGetTickCount1us();

}
