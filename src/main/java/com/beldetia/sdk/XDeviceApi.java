/*
 * Static entry point to the device runtime, used between init() and exit(). init resolves the
 * device version, starts the native runtime, tracks screen on/off with a broadcast receiver and
 * starts a DeviceManager; exit undoes these, and init calls exit first when already running. Field
 * and state calls go by handle to NativeXDeviceApi. Input events sent from Java gather in one
 * ControllerInput.State per handle. dispatchUpdateStateEvent packs that state into a 42-byte
 * little-endian buffer, sends it to the runtime and runs that handle's update listeners.
 * Controller count and pairing go to the two BLE auto-connect managers.
 */
package com.beldetia.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;

import com.beldetia.hardware.DeviceConnection;
import com.beldetia.hardware.DeviceManager;
import com.beldetia.input.CalibrationEvent;
import com.beldetia.input.ControllerInput;
import com.beldetia.input.DecoderEvent;
import com.beldetia.input.PositionalTracking;
import com.beldetia.io.ble.BleAutoConnectDIS01;
import com.beldetia.io.ble.BleAutoConnectManager;
import com.beldetia.os.LogCatHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * The XDevice runtime api: keeps the device version and launch mode, runs the DeviceManager and
 * goes to the native runtime (NativeXDeviceApi) for fields, handles and states.
 * 
 */
public class XDeviceApi {
	
	private static final String TAG = XDeviceApi.class.getSimpleName();
	
	/** Runs a callback later on the main thread. */
	public static class Juggler {
		/**
		 * Bound to the main looper, so posted callbacks run on the main thread whichever thread
		 * calls delayCall.
		 */
		protected Handler mHandler = new Handler(Looper.getMainLooper());
		
		public void delayCall(Runnable runnable, int ms) {
			mHandler.postDelayed(runnable, ms);
		}
	}
	
	public static DeviceVersion sDeviceVersion = DeviceVersion.UNKNOWN;
	public static LaunchMode sLaunchMode = LaunchMode.ANDROID_DEFAULT;
	public static DeviceManager sDeviceManager = null;
	public static int sCustomerID = 0;
	/**
	 * Set by sScreenReceiver and read without a lock.
	 */
	public static boolean isScreenOn = true;
	public static Juggler sJuggler = null;
	
	protected static Context sContext = null;
	/** Update-state listeners by handle. */
	protected static final Map<Integer, List<Runnable>> sUpdateStateListeners = new HashMap<Integer, List<Runnable>>();
	/** States built from the Java-dispatched input events, by handle. */
	protected static final Map<Integer, ControllerInput.State> sDispatchStates = new HashMap<Integer, ControllerInput.State>();
	
	protected static BroadcastReceiver sScreenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			isScreenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
		}
	};
	
	/** Starts the runtime and the devices of the version (AUTO detects it) and launch mode. */
	public static int init(Context context, DeviceVersion deviceVersion, LaunchMode launchMode) {
		// A second init first tears down the running manager and receiver, so neither is doubled.
		if (sDeviceManager != null)
			exit();
		// AUTO is resolved once here by DeviceVersion.current.
		sDeviceVersion = deviceVersion == DeviceVersion.AUTO ? DeviceVersion.current(context) : deviceVersion;
		sLaunchMode = launchMode;
		LogCatHelper.LOGI(TAG, "init " + sDeviceVersion + " " + sLaunchMode);
		
		// Native init comes first; the version is then pushed into the context handle and the
		// customer ID read back, and init returns the native init result.
		int ret = NativeXDeviceApi.internalInit();
		NativeXDeviceApi.internalSetInt(XDeviceConstants.ID_CONTEXT, XDeviceConstants.kField_CtxDeviceVersionInt, sDeviceVersion.getValue());
		sCustomerID = NativeXDeviceApi.internalGetInt(XDeviceConstants.ID_CONTEXT, XDeviceConstants.kField_CtxCustomerIDInt, 0);
		
		sContext = context;
		sJuggler = new Juggler();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A missing power manager counts as screen on.
		isScreenOn = pm == null || pm.isInteractive();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		context.registerReceiver(sScreenReceiver, filter);
		
		sDeviceManager = new DeviceManager(context);
		// The manager is told the plugin is ready before start(); exit() calls stop() and then
		// onPluginExited(), in reverse order.
		sDeviceManager.onPluginInited();
		sDeviceManager.start();
		return ret;
	}
	
	/** Stops the devices, detaches their streams and ends the runtime. */
	public static int exit() {
		if (sDeviceManager != null) {
			sDeviceManager.stop();
			sDeviceManager.onPluginExited();
			sDeviceManager = null;
		}
		// Unregisters only when init registered the receiver, since unregistering one that is not
		// registered throws.
		if (sContext != null) {
			sContext.unregisterReceiver(sScreenReceiver);
			sContext = null;
		}
		// Native exit runs even when init never ran.
		return NativeXDeviceApi.internalExit();
	}
	
	public static void onPause() {
		if (sDeviceManager != null)
			sDeviceManager.onPause();
	}
	
	public static void onResume() {
		if (sDeviceManager != null)
			sDeviceManager.onResume();
	}
	
	//==============
	//Fields and handles
	public static int getInputDeviceHandle(String name) {
		return NativeXDeviceApi.internalGetInputDeviceHandle(name);
	}
	
	public static int getInt(int handle, int field, int defVal) {
		return NativeXDeviceApi.internalGetInt(handle, field, defVal);
	}
	
	public static void setInt(int handle, int field, int value) {
		NativeXDeviceApi.internalSetInt(handle, field, value);
	}
	
	public static float getFloat(int handle, int field, float defVal) {
		return NativeXDeviceApi.internalGetFloat(handle, field, defVal);
	}
	
	public static void setFloat(int handle, int field, float value) {
		NativeXDeviceApi.internalSetFloat(handle, field, value);
	}
	
	public static boolean getBool(int handle, int field, boolean defVal) {
		return NativeXDeviceApi.internalGetBool(handle, field, defVal);
	}
	
	public static void setBool(int handle, int field, boolean value) {
		NativeXDeviceApi.internalSetBool(handle, field, value);
	}
	
	public static String getString(int handle, int field, String defVal) {
		return NativeXDeviceApi.internalGetString(handle, field, defVal);
	}
	
	public static void setString(int handle, int field, String value) {
		NativeXDeviceApi.internalSetString(handle, field, value);
	}
	
	//==============
	//Input states and buffers
	public static int getInputState(int handle, ControllerInput.State state) {
		return NativeXDeviceApi.internalGetInputState(handle, state);
	}
	
	public static int getInputState(int handle, PositionalTracking.State state) {
		return NativeXDeviceApi.internalGetInputState1(handle, state);
	}
	
	public static int updateInputState(int handle) {
		return NativeXDeviceApi.internalUpdateInputState(handle);
	}
	
	public static int resetInputState(int handle) {
		return NativeXDeviceApi.internalResetInputState(handle);
	}
	
	public static int updateInputBuffer(int handle, byte[] buffer, int offset, int count) {
		return NativeXDeviceApi.internalUpdateInputBuffer(handle, buffer, offset, count);
	}
	
	public static int updateChannelInputBuffer(int handle, int channel, byte[] buffer, int offset, int count) {
		return NativeXDeviceApi.internalUpdateChannelInputBuffer(handle, channel, buffer, offset, count);
	}
	
	//==============
	//Messages
	/** The connection of the handle takes the message first; what it leaves (-1) goes to the runtime. */
	public static int sendMessage(int handle, int msg, int wParam, int lParam) {
		DeviceConnection device = sDeviceManager != null ? sDeviceManager.getDevice(handle) : null;
		// -1 means the connection left the message, or there is no manager or connection; any
		// other value is returned as is.
		int ret = device != null ? device.parseMessage(msg, wParam, lParam) : -1;
		if (ret == -1)
			ret = NativeXDeviceApi.internalSendMessage(msg, handle, wParam, lParam);
		return ret;
	}
	
	public static int sendRecenterMessage(int handle, float yaw, int lParam) {
		return NativeXDeviceApi.internalSendRecenterMessage(handle, yaw, lParam);
	}
	
	public static int setTrackerPose(int handle, float height, float depth, float pitch) {
		return NativeXDeviceApi.internalSetTrackerPose(handle, height, depth, pitch);
	}
	
	public static int getNodePosition(int which, int history, int node, float[] position) {
		// The native call takes the arguments in a different order: history, node, which.
		return NativeXDeviceApi.internalGetNodePosition(history, node, which, position);
	}
	
	public static boolean getCalibrationResult(int handle, CalibrationEvent.IMUCalibrationResult result) {
		return NativeXDeviceApi.internalGetCalibrationResult(handle, result);
	}
	
	public static boolean setHmdRotationRawData(DecoderEvent.IMUFrameDouble rawData) {
		return NativeXDeviceApi.internalSetHmdRotationRawData(rawData);
	}
	
	public static boolean getRecenterEvent(DecoderEvent.RecenterParam param, DecoderEvent.RecenterEvent event) {
		return NativeXDeviceApi.internalGetRecenterEvent(param, event);
	}
	
	public static boolean getPredictionEvent(int predictionType, long predictionTime, DecoderEvent.PredictionEvent event) {
		return NativeXDeviceApi.internalGetPredictionEvent(predictionType, predictionTime, event);
	}
	
	//==============
	//Events
	/** Hands the connection state to the connection of the handle. */
	public static void dispatchConnectionStateEvent(int handle, int state) {
		DeviceConnection device = sDeviceManager != null ? sDeviceManager.getDevice(handle) : null;
		// Without a manager or a connection for the handle, the state is dropped.
		if (device != null)
			device.onConnectionStateChanged(state);
	}
	
	public static void dispatchDeviceState(String name, int state) {
		// The name is looked up as a handle on every call.
		NativeXDeviceApi.internalDispatchEventListener(getInputDeviceHandle(name), state);
	}
	
	public static void onUserCallback(String name, int arg1, int arg2) {
		LogCatHelper.LOGD(TAG, "onUserCallback " + name + " " + arg1 + " " + arg2);
		NativeXDeviceApi.internalUserCallback(getInputDeviceHandle(name), arg1, arg2);
	}
	
	public static void addOnUpdateStateListener(int handle, Runnable listener) {
		synchronized (sUpdateStateListeners) {
			// A handle's list is created on its first listener; the same listener added twice runs
			// twice.
			List<Runnable> listeners = sUpdateStateListeners.get(handle);
			if (listeners == null) {
				listeners = new ArrayList<Runnable>();
				sUpdateStateListeners.put(handle, listeners);
			}
			listeners.add(listener);
		}
	}
	
	/**
	 * Creates the handle's state on first use; the lock guards only the map, and the dispatch
	 * methods change the state's fields outside it.
	 */
	protected static ControllerInput.State dispatchState(int handle) {
		synchronized (sDispatchStates) {
			ControllerInput.State state = sDispatchStates.get(handle);
			if (state == null) {
				state = new ControllerInput.State();
				sDispatchStates.put(handle, state);
			}
			return state;
		}
	}
	
	public static void dispatchAxisEvent(int handle, int axis, float value) {
		// An axis outside 0 to AXIS_MAX - 1 is ignored.
		if (axis >= 0 && axis < ControllerInput.AXIS_MAX)
			dispatchState(handle).axes[axis] = value;
	}
	
	public static void dispatchKeyEvent(int handle, int buttonMask, int action) {
		ControllerInput.State state = dispatchState(handle);
		// DOWN sets the mask bits and UP clears them, while other actions change nothing; for
		// example, buttons 0b0101 with UP and mask 0b0001 become 0b0100.
		if (action == KeyEvent.ACTION_DOWN)
			state.buttons |= buttonMask;
		else if (action == KeyEvent.ACTION_UP)
			state.buttons &= ~buttonMask;
	}
	
	/** Source 0 is the position, source 1 the accelerometer. */
	public static void dispatchPositionEvent(int handle, int source, float x, float y, float z) {
		ControllerInput.State state = dispatchState(handle);
		// Any source other than 0 writes the accelerometer.
		float[] v = source == 0 ? state.position : state.accelerometer;
		v[0] = x;
		v[1] = y;
		v[2] = z;
	}
	
	/** Source 0 is the rotation, source 1 the gyroscope (x, y, z). */
	public static void dispatchRotationEvent(int handle, int source, float x, float y, float z, float w) {
		ControllerInput.State state = dispatchState(handle);
		// Any source other than 0 writes the gyroscope, and w is then dropped.
		float[] v = source == 0 ? state.rotation : state.gyroscope;
		v[0] = x;
		v[1] = y;
		v[2] = z;
		if (source == 0)
			v[3] = w;
	}
	
	/**
	 * Commits the dispatched state to the runtime, in the decoded controller state layout, and
	 * runs the update-state listeners of the handle.
	 */
	public static void dispatchUpdateStateEvent(int handle) {
		ControllerInput.State state = dispatchState(handle);
		// 42 bytes hold the 4-byte button mask plus 19 shorts, so the five arrays below must hold
		// 19 values in all or putShort overflows the buffer.
		ByteBuffer b = ByteBuffer.allocate(42).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(state.buttons);
		// The cast truncates toward zero, and scaled values must stay within the short range; for
		// example, axis 0.5 gives 16383, gyroscope 2.0 gives 2048 and position 1.25 gives 1250, so
		// position stays within about ±32.7.
		for (float v : state.axes) b.putShort((short) (v * 32767));
		for (float v : state.rotation) b.putShort((short) (v * 32767));
		for (float v : state.accelerometer) b.putShort((short) (v * 1024));
		for (float v : state.gyroscope) b.putShort((short) (v * 1024));
		for (float v : state.position) b.putShort((short) (v * 1000));
		// The full 42 bytes go to the runtime as one frame, starting at offset 0.
		updateInputBuffer(handle, b.array(), 0, b.capacity());
		
		List<Runnable> listeners;
		synchronized (sUpdateStateListeners) {
			List<Runnable> list = sUpdateStateListeners.get(handle);
			// Listeners run on a copy made under the lock, so they run outside it and may add
			// listeners without disturbing this loop.
			listeners = list != null ? new ArrayList<Runnable>(list) : new ArrayList<Runnable>();
		}
		for (Runnable listener : listeners)
			listener.run();
	}
	
	//==============
	//Controllers
	public static int getControllerCount() {
		// Read from the DIS01 manager alone; setControllerCount writes both managers.
		return BleAutoConnectDIS01.getDeviceMax();
	}
	
	public static void setControllerCount(int count) {
		BleAutoConnectDIS01.setDeviceMax(count);
		BleAutoConnectManager.setDeviceMax(count);
	}
	
	public static void setControllerPairingMode(boolean enabled) {
		BleAutoConnectDIS01.setPairingMode(enabled);
	}
	
}
