/*
 * Decodes controller packets from a BLE stream into either Java input events or a native-filled
 * state buffer. decodeStream holds the lock on mDecodeBuffer for the whole call, reads the
 * stream's current buffer and picks one of three paths. A one-byte packet updates the battery
 * level. When sDispatchInputEventInJava is set, the packet is decoded into a reused
 * ControllerInput.State and dispatchInputEvent sends it out. Otherwise a native decoder chosen by
 * mDecodeArgs[0] writes into the 44-byte buffer. mDecodeArgs[1] names the device throughout.
 */
package com.beldetia.io.decoders;

import android.view.KeyEvent;

import com.beldetia.input.ControllerInput;
import com.beldetia.io.BufferPointer;
import com.beldetia.io.IStreamDecoder;
import com.beldetia.io.IStreamable;
import com.beldetia.io.ble.BleStream;
import com.beldetia.natives.XDeviceDecoder;
import com.beldetia.sdk.XDeviceApi;
import com.beldetia.sdk.XDeviceConstants;

public class XCobraDecoder extends StreamDecoder
{
	private static final String TAG = XCobraDecoder.class.getSimpleName();
	/**Decode the controller state in Java and dispatch the input events from here.*/
	public static boolean sDispatchInputEventInJava = false;
	protected ControllerInput.State mState;
	protected int mButtons;
	protected int mPrevButtons;
	public static IStreamDecoder obtain(IStreamable stream)
	{
		return new XCobraDecoder();
	}
	public XCobraDecoder()
	{
		super(44);
	}
	@Override
	public boolean decodeStream(IStreamable stream) 
	{
		synchronized(mDecodeBuffer)
		{
			int retValue = -1; 
			// Argument 0 selects the decoder variant, and -1 means unset. A BleStream fills it
			// from its UUID set id on the first call, and the value stays fixed after that.
			if(mDecodeArgs[0]==-1 && stream instanceof BleStream)
			{
				mDecodeArgs[0] = ((BleStream)stream).getUUIDsId();
			}
			BufferPointer buffer = new BufferPointer(); 
			stream.getReadBuffer(buffer);
			// A single-byte read carries only the battery level, stored for device mDecodeArgs[1].
			// The call then returns false because no controller state was decoded.
			if(buffer.count==1) 
			{ 
				XDeviceApi.setInt(mDecodeArgs[1],XDeviceConstants.kField_BatteryLevelInt,buffer.buffer[0]); 
				retValue = -1; 
			} 
			else 
			if(sDispatchInputEventInJava)
            {  
            	// The state object is created on first use and reused for every later packet.
            	if(mState==null)
            	{
            		mState = new ControllerInput.State();
            	}   
				// The native decoder receives the variant as mDecodeArgs[0]+1, so variant 0 is
				// passed as 1.
				XDeviceDecoder.decodeControllerState(mState, mDecodeArgs[1], mDecodeArgs[0]+1, buffer.buffer, buffer.offset, buffer.count);
				dispatchInputEvent();
				retValue = -1; 
            }
			else   
			{
				// Each native decoder writes into mDecodeBuffer. Any argument outside 0 to 2
				// leaves retValue at -1, so the call reports failure.
				switch(mDecodeArgs[0])
				{
					case 0: 
						retValue = XDeviceDecoder.decodeControllerState_01(mDecodeBuffer, buffer.buffer, buffer.offset, buffer.count);
						break;
					case 1:
						retValue = XDeviceDecoder.decodeControllerState_02Auto(mDecodeArgs[1],mDecodeBuffer, buffer.buffer, buffer.offset, buffer.count);
						break;
					case 2:
						retValue = XDeviceDecoder.decodeControllerState_03Daydream(mDecodeArgs[1],mDecodeBuffer, buffer.buffer, buffer.offset, buffer.count);
						break;
				}
			}
			return retValue==0;//false => not decoded successfully. 
		} // end synchronized.   
	}
	/**
	 * Requires mState to be filled, which decodeStream does first. Axes and motion are sent on
	 * every call, but keys only when they change. Each nonzero source mask is tested against the
	 * current and previous button words, and a difference sends DOWN or UP with the target mask at
	 * the same index. Because mPrevButtons starts at 0, every button held in the first state sends
	 * DOWN.
	 */
	public void dispatchInputEvent()
	{
		final int which = mDecodeArgs[1];
		for(int i=0,imax=ControllerInput.AXIS_MAX;i<imax;i++){
			 XDeviceApi.dispatchAxisEvent(which,i,mState.axes[i]);
		} 
		mButtons = mState.buttons;
		for(int i=0,imax=s_ControllerState_FromButtonMasks.length;i<imax;i++)
		{
			if(s_ControllerState_FromButtonMasks[i]==0) continue;
			boolean wasDown = (mPrevButtons&s_ControllerState_FromButtonMasks[i])!=0 ? true : false;
			boolean isDown  = (mButtons&s_ControllerState_FromButtonMasks[i])!=0 ? true : false;
			if(isDown!=wasDown) XDeviceApi.dispatchKeyEvent(which,s_ControllerState_ToButtonMasks[i],isDown ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP);
		}
		mPrevButtons = mButtons;
		// Slot 1 carries the accelerometer and the gyroscope, with 0 as the gyroscope's fourth
		// component. Slot 0 carries position and all four rotation values.
		XDeviceApi.dispatchPositionEvent(which, 1, mState.accelerometer[0], mState.accelerometer[1], mState.accelerometer[2]);
		XDeviceApi.dispatchRotationEvent(which, 1, mState.gyroscope[0], mState.gyroscope[1], mState.gyroscope[2], 0);
		XDeviceApi.dispatchPositionEvent(which, 0, mState.position[0], mState.position[1], mState.position[2]);
		XDeviceApi.dispatchRotationEvent(which, 0, mState.rotation[0], mState.rotation[1], mState.rotation[2], mState.rotation[3]);
		XDeviceApi.dispatchUpdateStateEvent(which);
	}
	/**
	 * The two arrays are paired by index, and a zero source entry is skipped.
	 */
	protected static int[] s_ControllerState_FromButtonMasks; 
	protected static int[] s_ControllerState_ToButtonMasks;
	static{ // Controller State.
		s_ControllerState_FromButtonMasks = new int[]{79,16,32,0,256,512,65536};
		s_ControllerState_ToButtonMasks   = new int[]{64,16,32,0,256,512,65536};
	}
}
