package com.beldetia.sdk;

/**
 * Constant class.
 * 
 */
public class XDeviceConstants {

	///* 
	// * General result and feature values.
	// */
	static public final int OK = 0;
	/**
	 * Several groups share values (FEATURE_POSITION_PREDICTION and FOTA_CV1 are both 2), so a
	 * value alone does not say which group it came from.
	 */
	static public final int ID_CONTEXT = 255;
	static public final int FEATURE_BLOB_AUTO = 1;
	static public final int FEATURE_POSITION_PREDICTION = 2;
	static public final int FOTA_CV1 = 2;

	///* 
	// * Calibration results.
	// */
	static public final int CALIBRATION_OPEN = 1;
	/**
	 * Each failure code is the negative of its success code, e.g. open is 1 and open fail is -1,
	 * so the sign alone tells success from failure.
	 */
	static public final int CALIBRATION_OPEN_FAIL = -1;
	static public final int CALIBRATION_CLOSE = 2;
	static public final int CALIBRATION_CLOSE_FAIL = -2;
	static public final int CALIBRATION_WRITE_SUCCESS = 3;
	static public final int CALIBRATION_WRITE_FAIL = -3;

	///* 
	// * Application meta-data keys.
	// */
	static public final String META_DATA_DEVICE_VERSION = "com.beldetia.application.device_version";
	static public final String META_DATA_LAUNCH_MODE = "com.beldetia.application.launch_mode";

	///* 
	// * Connection states.
	// */
	static public final int kConnectionState_Disconnected = 0;
	/**
	 * Connection states run 0 to 4 in order; code comparing states by magnitude depends on this
	 * ordering.
	 */
	static public final int kConnectionState_Scanning = 1;
	static public final int kConnectionState_Connecting = 2;
	static public final int kConnectionState_Connected = 3;
	static public final int kConnectionState_Error = 4;

	///* 
	// * Device operations.
	// */
	static public final int kDeviceOperation_Close = 0;
	static public final int kDeviceOperation_Open = 1;

	///* 
	// * Message types.
	// */
	static public final int kMessage_TriggerVibration = 1;
	/**
	 * Message type ids are contiguous from 1 to 13; new types should take the next free id so
	 * existing ids keep their meaning.
	 */
	static public final int kMessage_RecenterSensor = 2;
	static public final int kMessage_SleepMode = 3;
	static public final int kMessage_UpdateDisplayStrings = 4;
	static public final int kMessage_DeviceOperation = 5;
	static public final int kMessage_ChangeBlobColorTemp = 6;
	static public final int kMessage_ChangeBlobColorDefault = 7;
	static public final int kMessage_SetDeviceName = 8;
	static public final int kMessage_SetModelName = 9;
	static public final int kMessage_SetFPGA = 10;
	static public final int kMessage_UpdateCalibrationParam = 11;
	static public final int kMessage_SetChannel = 12;
	static public final int kMessage_SetCalibration = 13;

	///* 
	// * Tracking results.
	// */
	static public final int kTrackingResult_NotTracked = 0;
	/**
	 * Values read as bit flags: 1 rotation, 2 position, 3 both, so PoseTracked equals
	 * RotationTracked | PositionTracked.
	 */
	static public final int kTrackingResult_RotationTracked = 1;
	static public final int kTrackingResult_PositionTracked = 2;
	static public final int kTrackingResult_PoseTracked = 3;

	static public final int kField_None = 0;

	///* 
	// * Beldetia context fields.
	// */
	static public final int kField_CtxSdkVersionInt = 12000;										/* SDK version integer. */
	/**
	 * Context int fields start at kField_CtxIntOffset 12000; kField_CtxIntMax is one past the
	 * last, so the valid range is 12000 to 12006.
	 */
	static public final int kField_CtxDeviceVersionInt = 12001;										/* Device version enum type. */
	static public final int kField_CtxPlatformVersionInt = 12002;									/* Platform version integer. */
	static public final int kField_CtxLogLevelInt = 12003;											/* The log level masks.( -1:Disable All, 0:Basic, 1:Verbose, 2:Info, 3:Warning, 4:Error/Exception ) */
	static public final int kField_CtxVIDInt = 12004;												/* Get vendor identification numbers. */
	static public final int kField_CtxPIDInt = 12005;												/* Get product identification numbers. */
	static public final int kField_CtxCustomerIDInt = 12006;										/* Get customer identification numbers. */
	static public final int kField_CtxIntMax = 12007;												/* The max integer fields. */
	
	///* 
	// * Beldetia context fields.
	// */
	static public final int kField_CtxCanProcessInputEventBool = 11000;								/* Gets a value indicating whether the local device node can process runtime input events. */
	/**
	 * One past the only context bool field, so the context bool range is just 11000.
	 */
	static public final int kField_CtxBoolMax = 11001;												/* The max boolean fields. */
	
	///* 
	// * Beldetia input-device boolean fields.
	// */
	static public final int kField_AutoProcessInputEventBool = 1000;
	/**
	 * Bool fields span kField_BoolOffset 1000 up to but not including kField_BoolMax 1013; a new
	 * field goes before the max, which then moves up by one.
	 */
	static public final int kField_CanProcessInputEventBool = 1001;									/* Gets a value indicating whether the device node can process runtime input events. */
	static public final int kField_CanProcessAxisEventBool = 1002;									/* Gets a value indicating whether the device node axis responser is enabled. */
	static public final int kField_CanProcessKeyEventBool = 1003;									/* Gets a value indicating whether the device node key responser is enabled. */
	static public final int kField_CanProcessPositionEventBool = 1004;								/* Gets a value indicating whether the device node position responser is enabled. */
	static public final int kField_CanProcessAccelerometerEventBool = 1005;							/* Gets a value indicating whether the device node acceleration responser is enabled. */
	static public final int kField_CanProcessRotationEventBool = 1006;								/* Gets a value indicating whether the device node rotation responser is enabled. */
	static public final int kField_CanProcessGyroscopeEventBool = 1007;								/* Gets a value indicating whether the device node angular velocity responser is enabled. */
	static public final int kField_CanCheckAxesRangeBool = 1008;									/* Gets a value indicating whether the device node can auto check the axes input range [ -1.0f ~ 1.0f ]. */
	static public final int kField_CanMapAxesToButtonsBool = 1009;									/* Gets a value indicating whether the device node can auto map axes to buttons(when batteryLevel changes). */
	static public final int kField_IsAbsRotationBool = 1010;										/* Returns true if the input device is AbsRotation device. */
	static public final int kField_IsDeviceSleepBool = 1011;										/* Returns true if the input device is sleep. */
	static public final int kField_IMUCalibrationUpdateBool = 1012;									/* Updates IMU calibration for the peripheral device. */
	static public final int kField_BoolMax = 1013;													/* The max boolean fields. */
	
	///* 
	// * Beldetia input-device float fields.
	// */
	static public final int kField_PositionScaleFloat = 3000;										/* Gets the position input scale factor. */
	/**
	 * Float fields span kField_FloatOffset 3000 up to but not including kField_FloatMax 3010.
	 */
	static public final int kField_TrackerHeightFloat = 3001;										/* Gets the ray cast pivot origin height(Y-Axis) for PositionTracking input. */
	static public final int kField_TrackerDepthFloat = 3002;										/* Gets the ray cast pivot origin depth(Z-Axis) for PositionTracking input. */
	static public final int kField_TrackerPitchFloat = 3003;										/* Gets the ray cast pivot origin pitch(X-Axis) for PositionTracking input. */
	static public final int kField_TriggerAsButtonThresholdFloat = 3004;							/* Gets the trigger left and right axis input as button input threshold, if abs input value greater or equal to this value, THEN the button state set true, otherwise set false. Use this threshold to reduce noise. */
	static public final int kField_AxisAsButtonThresholdFloat = 3005;								/* Gets the axis input as button input threshold, if abs input value greater or equal to this value, THEN the button state set true, otherwise set false. Use this threshold to reduce noise. */
	static public final int kField_AxisDeadzoneThresholdFloat = 3006;								/* Gets the axis input noise threshold, if abs input value less than or equal to this value, will set 0. Use this threshold to reduce noise. Set zero to disable deadzone checking. */
	static public final int kField_AccelScaleFloat = 3007;											/* Gets the accel output scale factor. */
	static public final int kField_GyroScaleFloat = 3008;											/* Gets the gyro output scale factor. */
	static public final int kField_BatteryTemperatureFloat = 3009;									/* The battery temperature. */
	static public final int kField_FloatMax = 3010;													/* The max float fields. */
	
	///* 
	// * Beldetia input-device integer fields.
	// */
	static public final int kField_NumAxesInt = 2001;												/* Gets the axes input count. */
	/**
	 * Int fields start at 2001, one above kField_IntOffset 2000, unlike the bool and float groups
	 * which start at their offset.
	 */
	static public final int kField_NumButtonsInt = 2002;											/* Gets the buttons input count. */
	static public final int kField_ErrorCodeInt = 2003;												/* Gets the internal error code. */
	static public final int kField_ConnectionStateInt = 2004;										/* Gets the current peripheral device connection state. */
	static public final int kField_BatteryLevelInt = 2005;											/* Gets the power battery level. (NOTE: The accuracy of power battery level depends on the context. ) */
	static public final int kField_TrackingResultInt = 2006;										/* Gets the 6DOF tracking result. */
	static public final int kField_TrackingOriginInt = 2007;										/* Gets the 6DOF tracking origin position type. ( Controller forward in camera coordinate; vs. Camera position in controller coordinate. ) */
	static public final int kField_FwVersionInt = 2008;												/* Firmware version. */
	static public final int kField_BlobIDInt = 2009;												/* Blob colors ID. 0 = None , 1 = Red , 2 = Green , 3 = Blue , 4 = Yellow , 5 = Cyan (GreenBlue) , 6 = Purple (RedBlue) , 7 = White */
	static public final int kField_FPSInt = 2010;													/* Frames per second. */
	static public final int kField_IntMax = 2011;													/* The max integer fields. */
	
	///* 
	// * Beldetia input-device general offset-index range fields.
	// */
	static public final int kField_TRSObject = 4000;												/* Object TRS transform. */
	
	///* 
	// * Beldetia input-device object fields.
	// */
	static public final int kField_DeviceInfoObject = kField_TRSObject + 1;							/* Object joystick class instance. */
	/**
	 * Object fields count up from kField_TRSObject 4000; the last is 4000 + 12 = 4012, so
	 * kField_ObjectMax 4013 is one past it and must grow with any new entry.
	 */
	static public final int kField_AddressObject = kField_TRSObject + 2;							/* Object address information. */
	static public final int kField_DisplayNameObject = kField_TRSObject + 3;						/* Object display name information. */
	static public final int kField_ModelNameObject = kField_TRSObject + 4;							/* Object model name information. */
	static public final int kField_SerialNumberObject = kField_TRSObject + 5;						/* Object serial number information. */
	static public final int kField_FirmwareRevisionObject = kField_TRSObject + 6;					/* Object firmware revision information. */
	static public final int kField_HardwareRevisionObject = kField_TRSObject + 7;					/* Object hardware revision information. */
	static public final int kField_SoftwareRevisionObject = kField_TRSObject + 8;					/* Object software revision information. */
	static public final int kField_ManufacturerNameObject = kField_TRSObject + 9;					/* Object manufacturer name information. */
	static public final int kField_HardwareSNObject = kField_TRSObject + 10;						/* Object hardware serial number information. */
	static public final int kField_FPGAVersionObject = kField_TRSObject + 11;						/* Object fpga version information. */
	static public final int kField_HMDSN8Object = kField_TRSObject + 12;							/* Object hmd serial number information. */
	static public final int kField_ObjectMax = 4013;												/* The max object fields. */

	///* 
	// * Beldetia input-device general offset fields.
	// */
	static public final int kField_IntOffset = 2000;
	/**
	 * Group offsets; a field's index within its group is field minus offset, e.g. kField_FPSInt
	 * 2010 - 2000 = 10.
	 */
	static public final int kField_BoolOffset = 1000;
	static public final int kField_FloatOffset = 3000;
	static public final int kField_ObjectOffset = 4000;
	static public final int kField_CtxBoolOffset = 11000;
	static public final int kField_CtxIntOffset = 12000;
	
}
