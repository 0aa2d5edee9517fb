/*
 * Builds a fixed array of DeviceConnection objects for the running device version and drives them
 * through the app and plugin lifecycle. Controllers come first, and a host tracker sits at
 * INDEX_HOST when the array is long enough. The constructor picks a config method that loads INI
 * lines into mConfig, and each connection then reads its own section. start and stop enable or
 * close the streams. onPause and onResume drop and re-add Ble receivers and controller-service
 * listeners. mDevices and the static MAX_CONTROLLERS are shared with the bound service callback,
 * so every index loop here depends on the array the config step built.
 */
package com.beldetia.hardware;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import com.beldetia.io.FileUtility;
import com.beldetia.io.IniFile;
import com.beldetia.io.StreamProxy;
import com.beldetia.io.ble.BleAutoConnectDIS01;
import com.beldetia.io.ble.BleAutoConnectManager;
import com.beldetia.io.ble.BleStream;
import com.beldetia.io.usb.UsbManager2;
import com.beldetia.io.usb.UsbStream;
import com.beldetia.natives.BlobApi;
import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.DeviceVersion;
import com.beldetia.sdk.LaunchMode;
import com.beldetia.sdk.XDeviceApi;
import com.beldetia.sdk.XDeviceConstants;
import com.beldetia.utils.SystemUtil;
import com.beldetia.vr.vrcore.controller.api.ControllerServiceConsts;
import com.beldetia.vr.vrcore.controller.api.IControllerService;

import java.util.ArrayList;

/**
 * The class manage a list of XIM devices.
 *
 */
public class DeviceManager {

	private static final String TAG = DeviceManager.class.getSimpleName();

	//>>>>> static

	// The max controller number, 0, 1, 2
	public static int MAX_CONTROLLERS = 3;
	// The index of host device, 3
	public static final int INDEX_HOST = MAX_CONTROLLERS;

	/**
	 * Has host device
	 * @param context The context
	 * @return Return true if has host device; return false others.
	 */
	public static boolean hasHostDevice(Context context) {
		// Always true, so every hasHostDevice check below comes down to the mDevices.length >
		// INDEX_HOST test.
		return true;
	}
	/** 
	 * Return true in case that Ble is connected in client mode.
	 * @param context The context obj.
	 * @return true - use Ble controller inside client.
	 */
	public static boolean isBleInClient(Context context) {
		// Consumer version 1 devices never run Ble in the client, whatever the service package
		// declares.
		if (XDeviceApi.sDeviceVersion == DeviceVersion.CONSUMER_VERSION_1)
			return false;
		// Null meta-data, as when the service package can't be read, means Ble runs in the client.
		// Otherwise the launch-mode string, which defaults to DAYDREAM_SERVICE, must be
		// BLOB_SERVICE. A string that names no LaunchMode makes valueOf throw
		// IllegalArgumentException.
		Bundle metaData = SystemUtil.getApplicationMetaData(context, ControllerServiceConsts.SERVICE_PACKAGE_NAME);
		return metaData == null 
				|| LaunchMode.valueOf(metaData.getString(XDeviceConstants.META_DATA_LAUNCH_MODE,
								LaunchMode.DAYDREAM_SERVICE.toString())) == LaunchMode.BLOB_SERVICE;
	}

	// The connections; none until a config method builds them
	protected DeviceConnection[] mDevices = new DeviceConnection[0];
	// The context
	protected Context mContext;
	// The config file
	protected IniFile mConfig;
	// The running flag
	protected boolean mIsRunning;

	/**
	 * Create a device list.
	 * @param context The context
	 */
	public DeviceManager(Context context) {
		mContext = context;
		mConfig = new IniFile();
		mIsRunning = false;
		// MAX_CONTROLLERS is static, and configDD00 and two DK04 modes lower it to 2. It is reset
		// here so a value left by an earlier instance does not carry over into the config step.
		MAX_CONTROLLERS = 3;

		// Each config method assigns mDevices. configDK04 can return false before assigning it,
		// and its unmatched launch modes skip the assignment too, so the array may stay empty.
		switch (XDeviceApi.sDeviceVersion) {
		case CONSUMER_VERSION_1:
			configCV01();
			break;
		case DEVELOPMENT_KIT_4:
			configDK04();
			break;
		case DEVELOPMENT_KIT_4_DIS01:
			configDIS01();
			break;
		case XIM_RD06:
			configXRD06();
			break;
		case DAYDREAM_STYLE:
			configDD00();
			break;
		default:
			// Any other version, such as DEVELOPMENT_KIT_3, gets four connections that read no
			// config.
			configClient();
			break;
		}

	}
	/** 
	 * Reconnect controller
	 */
	public void reConnectController() {
		// Only indices 0 and 1, the two controllers, are re-queued. A connection is skipped when
		// it has no stream, or when its stream is not a named Ble stream. The connect order passed
		// with each request is parsed from the connection name.
		for (int i=0; i<2;i++) {
			if (mDevices[i].stream == null)
				continue;
			if (mDevices[i].stream instanceof BleStream && mDevices[i].name != null) {
				if (XDeviceApi.sDeviceVersion == DeviceVersion.DEVELOPMENT_KIT_4_DIS01)
					BleAutoConnectDIS01.addRequest((BleStream)mDevices[i].stream, 
							BleAutoConnectManager.parseConnectOrder(mDevices[i].name));
				else BleAutoConnectManager.addRequest((BleStream)mDevices[i].stream, 
						BleAutoConnectManager.parseConnectOrder(mDevices[i].name));
			}
		}
	}
	/** 
	 * Start devices
	 */
	public void start() {
		// mIsRunning gates the work done by onPause and onResume.
		mIsRunning = true;

		// Non-Usb streams are only enabled here. Usb streams, bare or in a proxy, are left to
		// BlobApi.preInit instead.
		for (int i=0, imax=mDevices.length; i<imax; ++i) {
			// For a StreamProxy, the cast below needs the proxy's inner stream to be a UsbStream.
			if (mDevices[i].stream != null && !(mDevices[i].stream instanceof UsbStream) && !(mDevices[i].stream instanceof StreamProxy))
				mDevices[i].stream.setEnabled(true);
			else if (mDevices[i].stream instanceof UsbStream)
				BlobApi.preInit((UsbStream)mDevices[i].stream);// Pre-init the blob library.
			else if (mDevices[i].stream instanceof StreamProxy)
				BlobApi.preInit((UsbStream)((StreamProxy)mDevices[i].stream).getStream());
		}

		// The two service launch modes do not bind the controller service. Every other mode binds
		// it, unless a service reference is already held.
		if (XDeviceApi.sLaunchMode != LaunchMode.DAYDREAM_SERVICE 
				&& XDeviceApi.sLaunchMode != LaunchMode.BLOB_SERVICE)
			startControllerService();
	}
	/**
	 * Stop devices
	 */
	public void stop() {
		mIsRunning = false;
		
		for (int i=0, imax=mDevices.length; i<imax; ++i) {
			if (mDevices[i].stream != null) {
				mDevices[i].stream.setEnabled(false);
				// As message 5 does, so the closed state does not queue the stream for the
				// scanner to reopen.
				mDevices[i].closeStream();
			}
		}
		// Then the Ble scanner and its Bluetooth receiver end, so the receiver does not re-queue
		// the streams after exit.
		exitBleAutoConnect();
		// The Usb manager exits only after every stream has been disabled and closed.
		UsbManager2.exit();

		// Unlike start, this also checks isBleInClient, re-reading the service package meta-data
		// at stop time. When that check is true, the binding is left in place.
		if (XDeviceApi.sLaunchMode != LaunchMode.DAYDREAM_SERVICE 
				&& XDeviceApi.sLaunchMode != LaunchMode.BLOB_SERVICE
				&& !isBleInClient(mContext))
			stopControllerService();
	}
	/**
	 * Ends the Ble auto-connect of the versions that run one: its scanner and its receiver.
	 */
	protected static void exitBleAutoConnect() {
		// Other versions, such as CONSUMER_VERSION_1, started no scanner in their config method,
		// so nothing is ended for them.
		if (XDeviceApi.sDeviceVersion == DeviceVersion.DEVELOPMENT_KIT_4_DIS01)
			BleAutoConnectDIS01.exit();
		else if (XDeviceApi.sDeviceVersion == DeviceVersion.XIM_RD06 || XDeviceApi.sDeviceVersion == DeviceVersion.DAYDREAM_STYLE
				|| XDeviceApi.sDeviceVersion == DeviceVersion.DEVELOPMENT_KIT_4)
			BleAutoConnectManager.exit();
	}
	/** 
	 * Cal when activity onPause
	 */
	public void onPause() {
		// Ble auto-connect ends on every pause, even if start was never called.
		exitBleAutoConnect();

		if (mIsRunning) {
			LogCatHelper.LOGD(TAG, "onPause");

			// Listeners are dropped by package name. A failure is only printed, so the device loop
			// below still pauses each connection.
			if (mControllerService != null)
				try {
					mControllerService.unregisterListener(mContext.getPackageName());	
				} catch (Exception e) {
					e.printStackTrace();
				}
			for (int i=0, imax=mDevices.length; i<imax; ++i) {
				DeviceConnection device=mDevices[i];
				if (device != null)
					device.onPause();
			}
		}
	}
	/**
	 * Call when activity onResume
	 */
	public void onResume() {
		// Runs unconditionally, regardless of device version; a manager never given a context
		// registers nothing. Re-registers the receivers that onPause dropped.
		BleAutoConnectDIS01.initReceiver();
		BleAutoConnectManager.initReceiver();
		if (mIsRunning) {
			LogCatHelper.LOGD(TAG, "onResume");

			if (mControllerService != null)
				try {
					// The loop covers indices 0 to MAX_CONTROLLERS-1 and uses each connection's
					// serviceHandle. With three controllers this includes index 2, VRDevice. Any
					// exception skips the remaining registrations, including the host's.
					for (int i=0; i<MAX_CONTROLLERS; ++i)
						mControllerService.registerListener(mDevices[i].serviceHandle, 
								mContext.getPackageName(), mDevices[i].getControllerListener());

					if (hasHostDevice(mContext) && mDevices.length > INDEX_HOST)
						mControllerService.registerListener(INDEX_HOST, mContext.getPackageName(), mDevices[INDEX_HOST].getControllerListener());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// This loop sits outside the try, so devices resume even if registering a listener
				// failed.
				for (int i=0, imax=mDevices.length; i<imax; ++i) {
					DeviceConnection device = mDevices[i];
					if (device != null)
						device.onResume();
				}
		}
	}
	/**
	 * Cal when Unity plugin initialized
	 * Assign pluginHandle for each device connection. 
	 */
	public void onPluginInited() {
		// Each handle is looked up by the connection name, for example "XCobra-0". The lookups are
		// independent, so the reverse order does not change the result.
		for (int i=mDevices.length-1; i>=0; --i)
			mDevices[i].pluginHandle = XDeviceApi.getInputDeviceHandle(mDevices[i].name);

		// Only the host gets its serviceHandle here. Controllers get theirs in onServiceConnected.
		if (hasHostDevice(mContext) && mDevices.length > INDEX_HOST) {
			mDevices[INDEX_HOST].isHost = true;
			mDevices[INDEX_HOST].serviceHandle = INDEX_HOST;
		}
		// Auto-connect requests made while the connections were configured reported their state
		// to no handle; submitting them again reports it to the handles just assigned.
		for (int i=mDevices.length-1; i>=0; --i) {
			if (mDevices[i].autoConnect) {
				// Only connections that had auto-connect on are toggled. The others keep it off.
				mDevices[i].setAutoConnect(false);
				mDevices[i].setAutoConnect(true);
			}
		}
		// Runs last, because it needs the plugin handles assigned above.
		initXHawkInPlugin();
	}
	/**
	 * Pass the tracker height, depth and pitch of the config to the XHawk in the plugin.
	 */
	public void initXHawkInPlugin() {

		final int xhawkHandle=XDeviceApi.getInputDeviceHandle("XHawk-0");
		// A negative handle means the plugin has no XHawk-0 device, so nothing is set.
		if (xhawkHandle < 0)
			return;
		String sectionName;
		// Only DK3 and DK4 name a section; other versions return here. For DK3, the constructor
		// ran configClient, which loads nothing into mConfig.
		switch (XDeviceApi.sDeviceVersion) {
		case DEVELOPMENT_KIT_3:
			sectionName="DK3";
			break;
		case DEVELOPMENT_KIT_4:
			sectionName="DK4";
			break;
		default: return;
		}

		// Each value is parsed with Float.parseFloat, so a non-numeric entry throws
		// NumberFormatException. The defaults are height 1.8, depth 1.5 and pitch 15.
		XDeviceApi.setFloat(xhawkHandle, XDeviceConstants.kField_TrackerHeightFloat, Float.parseFloat(mConfig.getItem(sectionName, "Tracker Height", "1.8")));
		XDeviceApi.setFloat(xhawkHandle, XDeviceConstants.kField_TrackerDepthFloat, Float.parseFloat(mConfig.getItem(sectionName, "Tracker Depth", "1.5")));
		XDeviceApi.setFloat(xhawkHandle, XDeviceConstants.kField_TrackerPitchFloat, Float.parseFloat(mConfig.getItem(sectionName, "Tracker Pitch", "15")));
	}
	/**
	 * Cal when Unity plugin exited.<br>
	 * Detach stream from Connection, and resetHandles().<br>
	 */
	public void onPluginExited() {
		for (int i=mDevices.length-1; i>=0; --i) {
			// The connections stay in mDevices, so a later onPluginInited can assign handles to
			// them again.
			mDevices[i].setStream(null);
			mDevices[i].resetHandles();
		}
	}
	/**
	 * Get devices
	 * @return The device list.
	 */
	public DeviceConnection[] getDevices() {
		return mDevices;
	}
	/**
	 * Get first connection by the pluginHandle 
	 */
	public DeviceConnection getDevice(int which) {
		// The scan runs from the end, so if several connections share a pluginHandle, the one with
		// the highest index is returned. Returns null when none matches.
		for (int i=mDevices.length-1;i>=0;--i)
			if (mDevices[i].pluginHandle == which)
				return mDevices[i];
		return null;
	}

	protected boolean configClient() {
		
		// No lines are loaded and fromIniFile is never called, so all four connections keep their
		// constructor state.
		mDevices= new DeviceConnection[] {
				new DeviceConnection(mContext, this, "XCobra-0"),
				new DeviceConnection(mContext, this, "XCobra-1"),
				new DeviceConnection(mContext, this, "VRDevice"),
				new DeviceConnection(mContext, this, "XHawk-0"),
		};

		return true;
	}

	protected boolean configCV01() {
		ArrayList<String> lines = new ArrayList<String>();
		// Only the host at index 3 reads the config. The other three have no section and are not
		// configured.
		mDevices= new DeviceConnection[] {
				new DeviceConnection(mContext, this, "XCobra-0"),
				new DeviceConnection(mContext, this, "XCobra-1"),
				new DeviceConnection(mContext, this, "VRDevice"),
				new DeviceConnection(mContext, this, "XHawk-0"),
		};
		lines.add("[XHawk-0]");
		lines.add("StreamType=Usb");
		lines.add("AutoConnect=1");
		lines.add("Address=VID=0x1F3B,PID=0x0,DID=0");
		lines.add("ReadBufferSize=512");
		
		// The config is cleared first so no section from an earlier load mixes with these lines.
		mConfig.clear();
		mConfig.fromStringLines(lines);
		
		mDevices[INDEX_HOST].fromIniFile(mConfig);
		return true;
	}

	protected boolean configDD00() {
		ArrayList<String> lines = new ArrayList<String>(); 
		lines.add("[XCobra-0]");
		lines.add("StreamType=Ble");
		lines.add("AutoConnect=1");
		lines.add("Address=");
		lines.add("[XCobra-1]");
		lines.add("StreamType=Ble");
		lines.add("AutoConnect=1");
		lines.add("Address=");

		// The scanner is set up before fromIniFile below, because connections with AutoConnect=1
		// submit requests while they read their section.
		BleAutoConnectManager.setContext(mContext);
		BleAutoConnectManager.setMinRssi(-60);
		BleAutoConnectManager.setScanReportDelay(500);
		BleAutoConnectManager.setScanTimeout(0);
		BleAutoConnectManager.initReceiver();

		mConfig.clear();
		mConfig.fromStringLines(lines);

		mDevices = new DeviceConnection[] {
				new DeviceConnection(mContext, this, "XCobra-0"),
				new DeviceConnection(mContext, this, "XCobra-1"),
		};
		for (DeviceConnection d : mDevices)
			d.fromIniFile(mConfig);
		// Only two connections exist, so the listener loops that run to MAX_CONTROLLERS must stop
		// at index 1.
		MAX_CONTROLLERS= 2;
		return true;
	}
	protected boolean configXRD06() {
		ArrayList<String> lines = new ArrayList<String>(); 
		mDevices= new DeviceConnection[] {
				new DeviceConnection(mContext, this, "XCobra-0"),
				new DeviceConnection(mContext, this, "XCobra-1"),
				new DeviceConnection(mContext, this, "VRDevice"),
				new DeviceConnection(mContext, this, "XHawk-0"),
		};
		lines.add("[XHawk-0]");
		lines.add("StreamType=Usb");
		lines.add("AutoConnect=1");
		lines.add("Address=VID=0x1F3B,PID=0x0,DID=0");
		lines.add("ReadBufferSize=512");
		lines.add("[XCobra-0]");
		lines.add("StreamType=Ble");
		lines.add("AutoConnect=1");
		lines.add("Address=");
		lines.add("[XCobra-1]");
		lines.add("StreamType=Ble");
		lines.add("AutoConnect=1");
		lines.add("Address=");

		// This static flag is set only here, and nothing in this class resets it.
		BleAutoConnectManager.sUseBondedDevices=true;  
		BleAutoConnectManager.setContext(mContext);
		BleAutoConnectManager.setMinRssi(-60);
		BleAutoConnectManager.setScanReportDelay(500);
		BleAutoConnectManager.setScanTimeout(0);
		BleAutoConnectManager.initReceiver();

		mConfig.clear();
		mConfig.fromStringLines(lines);

		// Each of the four connections looks up its own section; VRDevice has none.
		for (DeviceConnection d : mDevices)
			d.fromIniFile(mConfig);
		return true;
	}
	protected boolean configDIS01() {
		ArrayList<String> lines = new ArrayList<String>(); 
		mDevices= new DeviceConnection[] {
				new DeviceConnection(mContext, this, "XCobra-0"),
				new DeviceConnection(mContext, this, "XCobra-1"),
				new DeviceConnection(mContext, this, "VRDevice"),
				new DeviceConnection(mContext, this, "XHawk-0"),
		};
		lines.add("[XHawk-0]");
		lines.add("StreamType=Usb");
		lines.add("AutoConnect=1");
		lines.add("Address=VID=0x1F3B,PID=0x0,DID=0");
		lines.add("ReadBufferSize=512");
		lines.add("[XCobra-0]");
		lines.add("StreamType=Ble");
		lines.add("AutoConnect=1");
		lines.add("Address=");
		lines.add("[XCobra-1]");
		lines.add("StreamType=Ble");
		lines.add("AutoConnect=1");
		lines.add("Address=");

		// The DIS01 scanner uses an RSSI floor of -100, and its receiver is not initialised here.
		// onResume registers it.
		BleAutoConnectDIS01.setContext(mContext);
		BleAutoConnectDIS01.setMinRssi(-100);
		BleAutoConnectDIS01.setScanReportDelay(500);
		BleAutoConnectDIS01.setScanTimeout(0);

		mConfig.clear();
		mConfig.fromStringLines(lines);

		for (DeviceConnection d : mDevices)
			d.fromIniFile(mConfig);
		return true;
	}
	protected boolean configDK04() {
		ArrayList<String> lines = new ArrayList<String>();

		// Try load config file.
		String path = Environment.getExternalStorageDirectory().getPath() + "/Beldetia/Runtime/common.ini";
		// If the file is missing, isLoaded stays false, and the check below returns false before
		// any connection is built.
		boolean isLoaded = FileUtility.exists(path);
		if (isLoaded)
			try {
				// An exception during load counts as a failed load.
				isLoaded = mConfig.load(path);
			} catch (Exception e) {
				e.printStackTrace();
				isLoaded = false;
			}

			if (isLoaded == false) {
				LogCatHelper.LOGE(TAG, "Load file fail!! path=" + path);
				return false;
			}

			// The Ble scanner is set up only in launch modes other than BLOB_SERVICE and CLIENT.
			if (XDeviceApi.sLaunchMode != LaunchMode.BLOB_SERVICE && XDeviceApi.sLaunchMode != LaunchMode.CLIENT) {
				LogCatHelper.LOGI(TAG, "initReceiver>>>>...");
				BleAutoConnectManager.setContext(mContext);
				BleAutoConnectManager.setMinRssi(-60);
				BleAutoConnectManager.setScanReportDelay(500);
				BleAutoConnectManager.setScanTimeout(0);
				BleAutoConnectManager.initReceiver();
			}

			switch(XDeviceApi.sLaunchMode) {
			case ANDROID_DEFAULT:					
			case DAYDREAM_SERVICE:
			case UNITY_ENGINE: {
				mDevices= new DeviceConnection[] {
						new DeviceConnection(mContext, this, "XCobra-0"),
						new DeviceConnection(mContext, this, "XCobra-1"),
						new DeviceConnection(mContext, this, "VRDevice"),
						new DeviceConnection(mContext, this, "XHawk-0"),
				};
				for (DeviceConnection device : mDevices)
					device.fromIniFile(mConfig);
				break;   
			}
			case CLIENT_BLE: {
				// CLIENT_BLE and DAYDREAM_ONLY build the same two controllers and lower
				// MAX_CONTROLLERS to 2.
				mDevices= new DeviceConnection[] {
						new DeviceConnection(mContext, this, "XCobra-0"),
						new DeviceConnection(mContext, this, "XCobra-1"),
				};
				for (DeviceConnection device : mDevices)
					device.fromIniFile(mConfig);
				MAX_CONTROLLERS = 2;
				break;
			}
			case DAYDREAM_ONLY: {
				mDevices= new DeviceConnection[] {
						new DeviceConnection(mContext, this, "XCobra-0"),
						new DeviceConnection(mContext, this, "XCobra-1"),
				};
				for (DeviceConnection device : mDevices)
					device.fromIniFile(mConfig);
				MAX_CONTROLLERS = 2;
				break;
			}
			case BLOB_SERVICE: 
			{
				// Only the host reads the file. The other three keep their constructor state.
				mDevices = new DeviceConnection[] {
						new DeviceConnection(mContext, this, "XCobra-0"),
						new DeviceConnection(mContext, this, "XCobra-1"),
						new DeviceConnection(mContext, this, "VRDevice"),
						new DeviceConnection(mContext, this, "XHawk-0"),
				};
				mDevices[INDEX_HOST].fromIniFile(mConfig);// Read the host device config.
				break;
			} 
			default:
				break;
			}
			// Returns true once the file has loaded, whichever branch ran.
			return true;
	}

	/**
	 * Non-null only between onServiceConnected and either a disconnect or stopControllerService.
	 * Start, pause and resume all test it.
	 */
	protected IControllerService mControllerService= null;
	protected ServiceConnection mControllerServiceCnn= new ServiceConnection() {
		/**
		 * Register the listeners of the controllers and of the host device at the service.
		 */
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {

			mControllerService= IControllerService.Stub.asInterface(service);

			try {
				// mDevices must hold at least MAX_CONTROLLERS entries, because the loop indexes
				// them directly. Each controller's serviceHandle becomes its index, and its plugin
				// connection state is set to disconnected before its listener is registered.
				mControllerService.initialize(2);

				for (int i=0; i<MAX_CONTROLLERS; ++i) {
					mDevices[i].serviceHandle = i;
					XDeviceApi.setInt(mDevices[i].pluginHandle, XDeviceConstants.kField_ConnectionStateInt, XDeviceConstants.kConnectionState_Disconnected);
					mControllerService.registerListener(i, mContext.getPackageName(), mDevices[i].getControllerListener());
				}

				if (hasHostDevice(mContext) && mDevices.length > INDEX_HOST)
					mControllerService.registerListener(INDEX_HOST, mContext.getPackageName(), mDevices[INDEX_HOST].getControllerListener());
			} catch (Exception e) {
				// One failing call skips all later registrations, including the host's.
				e.printStackTrace();
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clearing the reference lets startControllerService bind again.
			mControllerService= null;
		}
	};
	public void startControllerService() {
		// The service is bound only when none is held. BIND_AUTO_CREATE starts the service if
		// needed, and the reference arrives later through onServiceConnected.
		if (mControllerService == null) {
			Intent bindIntent= new Intent(ControllerServiceConsts.BIND_INTENT_ACTION);
			bindIntent.setPackage(ControllerServiceConsts.SERVICE_PACKAGE_NAME);
			mContext.bindService(bindIntent, mControllerServiceCnn, Context.BIND_AUTO_CREATE);
		}
	}
	public void stopControllerService() {
		if (mControllerService != null)
			try {
				mControllerService.unregisterListener(mContext.getPackageName());
			} catch (Exception e) {
				e.printStackTrace();
			}
		// Unbinds whether or not a service reference is held. The reference is then cleared so a
		// later start binds again.
		mContext.unbindService(mControllerServiceCnn);
		mControllerService= null;
	}

	public IControllerService getControllerService() {
		// Null before the service connects, and again after a disconnect or stop.
		return mControllerService;
	}
}
