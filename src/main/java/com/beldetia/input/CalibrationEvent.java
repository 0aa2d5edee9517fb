package com.beldetia.input;

import com.beldetia.sdk.XDeviceApi;

/**
 * Calibration event;
 */
public class CalibrationEvent {
	/** Obtain calibration result;
	 * 
	 * @param deviceHandle
	 * @return NULL if no calibration result is available.
	 */
	public static IMUCalibrationResult get(int deviceHandle){
		// Returns the single shared sIMUResult, so each call overwrites the fields a previous
		// caller may still hold; copy them out before calling again.
		return XDeviceApi.getCalibrationResult(deviceHandle,sIMUResult)?sIMUResult:null;
	}
	protected static IMUCalibrationResult sIMUResult=new IMUCalibrationResult();
	/** IMU Calibration Result;
	 * 
	 */
	public static class IMUCalibrationResult
	{
	    public float[] center = new float[3];
	    /**
	     * Nine floats, so a 3x3 matrix.
	     */
	    public float[] transform = new float[9];
	    public float[] magRaw = new float[3];
	    public float confidence;
	    public int frameCount;
	    public int timestamp;
	}
}
