package com.beldetia.input;

import com.beldetia.sdk.XDeviceApi;

/** HMD rotation decoder event.
 *
 */
public class DecoderEvent {

    /** IMU frame.
     *
     */
    public static class IMUFrame
    {
        public long timestamp;
        /** Rotation [ qx, qy, qz, qw ]*/
        public float qx;
        public float qy;
        public float qz;
        public float qw;
        /** Euler Angles;
         * [ Yaw, Pitch, Roll ]
         */
        public float yaw;
        public float pitch;
        public float roll;
        /** Acceleration [ X, Y, Z ]*/
        public short accx;
        public short accy;
        public short accz;
        /** Gyroscope [ X, Y, Z ]*/
        public short gyrx;
        public short gyry;
        public short gyrz;
        /** Magnetometer [ X, Y, Z ]*/
        public short magx;
        public short magy;
        public short magz;
    }
    public static class IMUFrameDouble
    {
        public long timestamp;
        /** Rotation [ qx, qy, qz, qw ]*/
        public double qx;
        public double qy;
        public double qz;
        public double qw;
        /** Euler Angles;[ Yaw, Pitch, Roll ]*/
        public double yaw;
        public double pitch;
        public double roll;
        /** Acceleration [ X, Y, Z ]*/
        public double accx;
        public double accy;
        public double accz;
        /** Gyroscope [ X, Y, Z ]*/
        public double gyrx;
        public double gyry;
        public double gyrz;
        /** Magnetometer [ X, Y, Z ]*/
        public double magx;
        public double magy;
        public double magz;
    }
    protected IMUFrameDouble sIMUFrameDouble=new IMUFrameDouble();
	/** Sets HMD rotation raw data.
     *
	 * @param timestamp
	 * @param rotation [ qx, qy, qz, qw ]
     * @param eularAngles [ Yaw, Pitch, Roll ]
     * @param accRaw [ X, Y, Z ]
     * @param gyrRaw [ X, Y, Z ]
     * @param magRaw [ X, Y, Z ]
	 * @return
	 */
	public boolean setHmdRotationRawData(long timestamp,
									  double[] rotation,
                                      double[] eularAngles,
                                      double accRaw[],
                                      double gyrRaw[],
                                      double magRaw[]){
        sIMUFrameDouble.timestamp=timestamp;
        sIMUFrameDouble.qx=rotation[0];
        sIMUFrameDouble.qy=rotation[1];
        sIMUFrameDouble.qz=rotation[2];
        sIMUFrameDouble.qw=rotation[3];
        sIMUFrameDouble.yaw=eularAngles[0];
        sIMUFrameDouble.pitch=eularAngles[1];
        sIMUFrameDouble.roll=eularAngles[2];
        sIMUFrameDouble.accx=accRaw[0];
        sIMUFrameDouble.accy=accRaw[1];
        sIMUFrameDouble.accz=accRaw[2];
        sIMUFrameDouble.gyrx=gyrRaw[0];
        sIMUFrameDouble.gyry=gyrRaw[1];
        sIMUFrameDouble.gyrz=gyrRaw[2];
        sIMUFrameDouble.magx=magRaw[0];
        sIMUFrameDouble.magy=magRaw[1];
        sIMUFrameDouble.magz=magRaw[2];
		// All the arrays must hold at least the indices read above; the one sIMUFrameDouble buffer
		// is reused on every call.
		return XDeviceApi.setHmdRotationRawData(sIMUFrameDouble);
	}

    /** Re-center parameter used for controller.
     */
    public static class RecenterParam {
        public long timestamp;
        public float[] rotation=new float[4];
    };
	public static class RecenterEvent
    {
        public long timestamp;
        public float[] rotation=new float[4];
        public float yaw;
        public int predictEnable;
        public float predictYaw;
        public float confidence;
    }

    /** Re-center input param; For getRecenterEvent method.
     */
    protected RecenterParam sRecenterParam=new RecenterParam();

    /** Re-center event result; For getRecenterEvent method.
     */
    protected RecenterEvent sRecenterEvent=new RecenterEvent();

    /** Gets get re-center event struct.
     * @param timestamp
     * @param rotation
     * @return
     */
    public RecenterEvent getRecenterEvent(long timestamp,float[] rotation){
        // Only the first four elements of rotation are read; a shorter array throws.
        sRecenterParam.rotation[0]=rotation[0];
        sRecenterParam.rotation[1]=rotation[1];
        sRecenterParam.rotation[2]=rotation[2];
        sRecenterParam.rotation[3]=rotation[3];
        sRecenterParam.timestamp=timestamp;
        // Returns the shared sRecenterEvent or null; the object is overwritten by the next call on
        // this instance.
        return XDeviceApi.getRecenterEvent(sRecenterParam,sRecenterEvent)?sRecenterEvent:null;
    }


    /** Prediction event id;
     */
    public static final int PredictionEventID0=0;
    public static final int PredictionEventID1=1;
    public static final int PredictionEventID2=2;

    /** Prediction class.
     */
    public static class PredictionEvent {
        public int flag;
        /** Current position and liner-velocity. */
        public float[] position= new float[3];
        public float[] linearVelocity= new float[3];
        /** Predict position and linear-predict-velocity. */
        public float[] predictPosition= new float[3];
        public float[] linearPredictVelocity= new float[3];
    }
    /** Prediction event param; For getPredictionEvent method;
     */
    protected PredictionEvent sPredictionEvent=new PredictionEvent();
    /** Gets get prediction event;
     */
    public PredictionEvent getPredictionEvent(int predictionEventID,long predictTime){
        // The lock is held only while the event is filled; the returned shared object can be
        // overwritten by another thread after it is released.
        synchronized(sPredictionEvent){
            // Null means the event was not available for this id and time.
            return XDeviceApi.getPredictionEvent(predictionEventID,predictTime,sPredictionEvent)?sPredictionEvent:null;
        }
    }
}
