package com.beldetia.input;

import com.beldetia.sdk.XDeviceApi;
import com.beldetia.sdk.XDeviceConstants;

/**
 * Xr controller input.
 *
 */
public class ControllerInput {
	/** Enumerate button masks.
	 *
	 */
    public static final int BUTTON_NONE = 0;
    public static final int BUTTON_DPAD_UP = 0x00000001;
    public static final int BUTTON_DPAD_DOWN = 0x00000002;
    public static final int BUTTON_DPAD_LEFT = 0x00000004;
    public static final int BUTTON_DPAD_RIGHT = 0x00000008;
    public static final int BUTTON_START = 0x00000010;
    public static final int BUTTON_BACK = 0x00000020;
    public static final int BUTTON_LEFT_THUMB = 0x00000040;
    public static final int BUTTON_RIGHT_THUMB = 0x00000080;
    public static final int BUTTON_LEFT_SHOULDER = 0x00000100;
    public static final int BUTTON_RIGHT_SHOULDER = 0x00000200;
    public static final int BUTTON_GUIDE = 0x00000400;
    public static final int BUTTON_A = 0x00001000;
    public static final int BUTTON_B = 0x00002000;
    public static final int BUTTON_X = 0x00004000;
    public static final int BUTTON_Y = 0x00008000;
    public static final int BUTTON_LEFT_THUMB_MOVE=0x00010000;
    public static final int BUTTON_RIGHT_THUMB_MOVE=0x00020000;
    public static final int BUTTON_LEFT_TRIGGER=0x00040000;
    public static final int BUTTON_RIGHT_TRIGGER=0x00080000;
    public static final int BUTTON_LEFT_THUMB_UP=0x00100000;
    public static final int BUTTON_LEFT_THUMB_DOWN=0x00200000;
    public static final int BUTTON_LEFT_THUMB_LEFT=0x00400000;
    public static final int BUTTON_LEFT_THUMB_RIGHT=0x00800000;
    public static final int BUTTON_RIGHT_THUMB_UP=0x01000000;
    public static final int BUTTON_RIGHT_THUMB_DOWN=0x02000000;
    public static final int BUTTON_RIGHT_THUMB_LEFT=0x04000000;
    public static final int BUTTON_RIGHT_THUMB_RIGHT=0x08000000;
    public static final int BUTTON_ANY=-1;

    /** Button masks.
     */
    public static int[] BUTTON_MASKS={
    		BUTTON_DPAD_UP,
    		BUTTON_DPAD_DOWN,
    		BUTTON_DPAD_LEFT,
    		BUTTON_DPAD_RIGHT,
    		BUTTON_START,
    		BUTTON_BACK,
    		BUTTON_LEFT_THUMB,
    		BUTTON_RIGHT_THUMB,
    		BUTTON_LEFT_SHOULDER,
    		BUTTON_RIGHT_SHOULDER,
    		BUTTON_GUIDE,
    		BUTTON_A,
    		BUTTON_B,
    		BUTTON_X,
    		BUTTON_Y,
    		BUTTON_LEFT_THUMB_MOVE,
    		BUTTON_RIGHT_THUMB_MOVE,
    		BUTTON_LEFT_TRIGGER,
    		BUTTON_RIGHT_TRIGGER,
    		BUTTON_LEFT_THUMB_UP,
    		BUTTON_LEFT_THUMB_DOWN,
    		BUTTON_LEFT_THUMB_LEFT,
    		BUTTON_LEFT_THUMB_RIGHT,
    		BUTTON_RIGHT_THUMB_UP,
    		BUTTON_RIGHT_THUMB_DOWN,
    		BUTTON_RIGHT_THUMB_LEFT,
    		BUTTON_RIGHT_THUMB_RIGHT
    };

    /** Button-Name mapping.
     * 
     */
    public static String[] BUTTON_NAMES={
    		"DPAD_UP",
    		"DPAD_DOWN",
    		"DPAD_LEFT",
    		"DPAD_RIGHT",
    		"START",
    		"BACK",
    		"LEFT_THUMB",
    		"RIGHT_THUMB",
    		"LEFT_SHOULDER",
    		"RIGHT_SHOULDER",
    		"GUIDE",
    		"A",
    		"B",
    		"X",
    		"Y",
    		"LEFT_THUMB_MOVE",
    		"RIGHT_THUMB_MOVE",
    		"LEFT_TRIGGER",
    		"RIGHT_TRIGGER",
    		"LEFT_THUMB_UP",
    		"LEFT_THUMB_DOWN",
    		"LEFT_THUMB_LEFT",
    		"LEFT_THUMB_RIGHT",
    		"RIGHT_THUMB_UP",
    		"RIGHT_THUMB_DOWN",
    		"RIGHT_THUMB_LEFT",
    		"RIGHT_THUMB_RIGHT"
    };

    /** Enumerate axis.
     *
     */
    public static final int AXIS_LEFT_TRIGGER = 0;
    public static final int AXIS_RIGHT_TRIGGER = 1;
    public static final int AXIS_LEFT_THUMB_X = 2;
    public static final int AXIS_LEFT_THUMB_Y = 3;
    public static final int AXIS_RIGHT_THUMB_X = 4;
    public static final int AXIS_RIGHT_THUMB_Y = 5;
    public static final int AXIS_MAX = 6;
    /** Name of the device.
     *
     */
    public String name;
    /** Handle of the device.
     *
     */
    public int handle;
    /** Time when update state.
     *
     */
    public long timestamp;
    /** Update state listener.
     */
    protected Runnable mUpdateStateListener=new Runnable() {
		@Override
		public void run() {
			updateState();
		}
	};
	/** Converts button mask value to layer index [0~31];
	 * 
	 * @param layerMask
	 * @return -1 for none, otherwise the index of the lowest set bit (0~31).
	 */
	public static int maskToLayer(int layerMask){
		// Scans from bit 0 upward, so the lowest set bit wins; e.g. 0x00000300 gives 8. Zero gives
		// -1, and BUTTON_ANY (-1) gives 0.
		int imax=32;
		for(int i=0;i<imax;++i)
			if(((layerMask>>i)&1)!=0)
				return i;
		return -1;
	}
	/** Ctor; Creates controller input with NULL handle.
	 */
    public ControllerInput(){
    	initialize(-1,"Untitled Controller");
    }
	/** Ctor; Creates controller input with specified handle.
	 * @param handle
	 */
    public ControllerInput(int handle){
    	initialize(handle,"Untitled Controller");
    }
    /** Ctor; Creates controller input with specified handle and name.
     * @param handle
     * @param name
     */
    public ControllerInput(int handle,String name){
    	initialize(handle,name);
    }
    /** Ctor; Creates controller input with specified name.
     * 
     * @param name
     */
    public ControllerInput(String name){
    	// The handle comes from a name lookup; a negative result leaves the controller
    	// unregistered.
    	initialize(XDeviceApi.getInputDeviceHandle(name),name);
    }
    /** Initializes the controller with specified handle and name.
     * @param handle
     * @param name
     */
    protected void initialize(int handle,String name){
    	this.handle=handle;
    	this.name=name;
    	// Only a non-negative handle registers the listener; with -1 updateState also does
    	// nothing, and every getter returns the zeroed initial state.
    	if(this.handle>=0)
    		XDeviceApi.addOnUpdateStateListener(this.handle, mUpdateStateListener);
    }
    /** Updates controller state. This method is registered as update-state listener
     * for valid handles; it updates at most once per millisecond.
     * 
     */
    public void updateState(){
    	// Skips the update when the stored timestamp equals the current millisecond, so two calls
    	// in the same millisecond leave both states unchanged and getButtonDown/getButtonUp stay
    	// true across them.
    	if(timestamp!=System.currentTimeMillis()){
    		if(handle>=0){
    			// The previous state must be copied before getInputState overwrites mState, or
    			// mPrevState would equal mState and no edge could be seen.
    			mPrevState.copyFrom(mState);
    			XDeviceApi.getInputState(this.handle, mState);
                // state_mask is read separately after getInputState and replaces whatever that
                // call wrote into it.
                mState.state_mask = XDeviceApi.getInt(this.handle, XDeviceConstants.kField_TrackingResultInt,0);
    			// Taken after the read, so the next call within this millisecond is skipped.
    			timestamp=System.currentTimeMillis();
    		}
    	}
    }
    /** Gets timestamp.
     *
     * @return
     */
    public long getTimestamp(){
        return mState.timestamp;
    }
    /** Gets axis value by specified index.
     *
     * @param axisIndex 0~AXIS_MAX
     * @return
     */
    public float getAxis(int axisIndex) {
        // Indices outside 0..AXIS_MAX-1 return 0 instead of throwing; AXIS_MAX itself is excluded.
        return axisIndex>=0 && axisIndex<AXIS_MAX? mState.axes[axisIndex] : 0.0f;
    }
    /** Gets whether button down.
     *
     * @param buttonMask
     * @return
     */
    public boolean getButton(int buttonMask){
        // True if any bit of the mask is set, so a combined mask or BUTTON_ANY means "any of
        // these".
        return (mState.buttons&buttonMask)!=0;
    }
    /** Gets whether button up at the previous frame, but now button down.
     *
     * @param buttonMask
     * @return
     */
    public boolean getButtonDown(int buttonMask){
    	// True only on the update where the button went from released to pressed; with a combined
    	// mask, any held bit in the previous state suppresses it.
    	return (mPrevState.buttons&buttonMask)==0 && (mState.buttons&buttonMask)!=0;
    }
    /** Gets whether button down at the previous frame, but now button up.
     *
     * @param buttonMask
     * @return
     */
    public boolean getButtonUp(int buttonMask){
    	return (mPrevState.buttons&buttonMask)!=0 && (mState.buttons&buttonMask)==0;
    }
    /** Gets position; XYZ
     *
     * @param position
     * @param offset
     * @return
     */
    public boolean getPosition(float[] position,int offset){
    	// Writes 3 floats starting at offset, so position needs length at least offset+3; it
    	// always returns true.
    	for(int i=0;i<3;++i,++offset)
    		position[offset]=mState.position[i];
    	return true;
    }
    /** Gets rotation; 4 components.
     *
     * @param rotation
     * @param offset
     * @return
     */
    public boolean getRotation(float[] rotation,int offset){
    	// Writes 4 floats starting at offset, so rotation needs length at least offset+4.
    	for(int i=0;i<4;++i,++offset)
    		rotation[offset]=mState.rotation[i];
    	return true;
    }
    /** Gets tracking-state;
     *
     * @return
     */
    public int getTrackingResult(){
    	return mState.state_mask;
    }
    /** Gets copy of the state object;
     * 
     * @param outStateCopy NULL for allocate new object with copied state data ; otherwise for copy-to.
     * @return
     */
    public State getState(State outStateCopy){
    	// A null argument allocates a new State each call; passing one back in avoids that
    	// allocation.
    	return outStateCopy==null?mState.clone():outStateCopy.copyFrom(mState);
    }
    /** Gets copy of the previous state object;
     * 
     * @param outPrevStateCopy NULL for allocate new object with copied state data ; otherwise for copy-to.
     * @return
     */
    public State getPrevState(State outPrevStateCopy){
    	return outPrevStateCopy==null?mPrevState.clone():outPrevStateCopy.copyFrom(mPrevState);
    }
    /** Converts device to string.
     */
    @Override
    public String toString(){
    	return makeStateToString(this, mState);
    }
    /** Gets buttons to string.
     * 
     * @param buttons
     * @return
     */
    public static String getButtonString(int buttons){
    	StringBuilder sb=new StringBuilder();
    	boolean isFirst=true;
    	// Only the first 23 masks are scanned, so the four RIGHT_THUMB direction bits
    	// (0x01000000..0x08000000) never appear in the string even when set.
    	int imax=23;
    	for(int i=0;i<imax;++i)
    		if((BUTTON_MASKS[i]&buttons)!=0){
    			if(isFirst)
    				isFirst=false;
    			else
    				sb.append("|");
    			sb.append(BUTTON_NAMES[i]);
    		}
    	return isFirst?"NONE":sb.toString();
    }
    /** Makes state to string.
     * @param thiz
     * @param state
     * @return
     */
    public static String makeStateToString(ControllerInput thiz,State state){
    	StringBuilder sb=new StringBuilder();
    	sb.append(String.format("{ControllerInput name=%s handle=%s\r\n", thiz.name,thiz.handle));
    	int imax=AXIS_MAX;
        for(int i=0;i<imax;++i)
            sb.append(String.format("\taxis#%s=%.2f\r\n",i,state.axes[i]));
    	// Masking with 0xf0ffffff clears bits 24-27, the RIGHT_THUMB direction bits, before they
    	// reach getButtonString.
    	sb.append("\tbuttons="+getButtonString(state.buttons&0xf0ffffff)+"\r\n");
        // This reads the tracking result from thiz, not from the state argument, so for a previous
        // state the line shows the current mask.
        sb.append(String.format("\t Tracking state: %d\r\n", thiz.getTrackingResult()));
        sb.append(String.format("\tposition=%.3f,%.3f,%.3f\r\n",state.position[0],state.position[1],state.position[2]));
        sb.append(String.format("\trotation=%.3f,%.3f,%.3f,%.3f\r\n",state.rotation[0],state.rotation[1],state.rotation[2],state.rotation[3]));
        sb.append(String.format("\taccelerometer=%.3f,%.3f,%.3f\r\n",state.accelerometer[0],state.accelerometer[1],state.accelerometer[2]));
        sb.append(String.format("\tgyroscope=%.3f,%.3f,%.3f\r\n",state.gyroscope[0],state.gyroscope[1],state.gyroscope[2]));
        sb.append(String.format("}"));
        return sb.toString();
    }
    /** Controller state data.
     *
     */
	public static class State{
		public int handle;
		public int frameCount;
	    public long timestamp;
	    public int buttons;
	    public int state_mask;
        public float[] axes = new float[AXIS_MAX];
        public float[] position = new float[3];
        public float[] rotation = new float[4];
        public float[] accelerometer = new float[3];
        public float[] gyroscope = new float[3];

        /**
         * Copies every field and array in place, keeping this object's own arrays, so src and this
         * share no storage afterwards.
         */
        public State copyFrom(State src){
        	handle=src.handle;
            state_mask=src.state_mask;
            timestamp=src.timestamp;
            frameCount=src.frameCount;
            buttons=src.buttons;
            System.arraycopy(src.axes, 0, axes, 0, AXIS_MAX);
            System.arraycopy(src.position, 0, position, 0, 3);
            System.arraycopy(src.rotation, 0, rotation, 0, 4);
            System.arraycopy(src.accelerometer, 0, accelerometer, 0, 3);
            System.arraycopy(src.gyroscope, 0, gyroscope, 0, 3);
            return this;
        }
        @Override
        public State clone(){
        	return new State().copyFrom(this);
        }
	};
    /** Previous state.
     *
     */
	protected State mPrevState=new State();
    /** Current state.
     *
     */
	protected State mState=new State();
}
