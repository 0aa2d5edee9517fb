/*
 * Static auto-connect manager for up to two BLE streams kept in sStreams, indexed by connect
 * order. addRequest restores a slot's saved address from SharedPreferences, checks the adapter and
 * location permission, stores the stream, reports state 1 and starts a legacy LE scan. Each scan
 * result is filtered by timeout and signal strength. In pairing mode a result can hand an address
 * to a closed stream. A closed stream whose address matches the result is opened under a lock, so
 * only one open runs at a time. stopScan ends the scan, releases the lock and empties the slots; a
 * receiver stops scanning when Bluetooth turns off.
 */
package com.beldetia.io.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.XDeviceApi;
import com.beldetia.utils.StringUtil;

import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
public class BleAutoConnectDIS01 {
	
	//==============
	//Fields
	protected final static String TAG = BleAutoConnectDIS01.class.getSimpleName();
	protected static Context sContext;
	protected static BluetoothAdapter sBluetoothAdapter;

	//检测最小信号
	protected static int sMinRssi = -100;
	/**
	 * Keeps startScan from starting a second scan while one runs.
	 */
	protected static boolean sIsScanning = false;
	/**
	 * Set from elapsedRealtime when a scan starts; the scan callback measures the timeout from it.
	 */
	protected static long sStartScanTime = -1;
	/**
	 * In milliseconds, since it is compared with elapsedRealtime: 600000 is ten minutes.
	 */
	protected static int sScanTimeout = 600000;
	protected static boolean bPairingMode = false;
	/**
	 * Set just before a stream is opened and cleared by unlock or stopScan; while set, no further
	 * stream is opened or given an address.
	 */
	private static boolean sIsLock = false;

	/**
	 * Number of slots the scan loops look at, at most 2.
	 */
	protected static int deviceMax = 1;

	/**
	 * Clamps to 2 so the loops stay inside sStreams, for example setDeviceMax(5) stores 2; 0 or a
	 * negative count makes those loops run no iterations.
	 */
	public static void setDeviceMax(int count) {
		if(count>=2) {
			deviceMax= 2;
		}else {
			 deviceMax = count;
		}



	}
	public static void setPairingMode(boolean pairingMode) {
		bPairingMode=pairingMode;
	}


	public static int getDeviceMax() {
		return deviceMax;
	}

	public static boolean isLock() {
		return sIsLock;
	}


	public static void lock() {
		sIsLock = true;
		LogCatHelper.LOGD(TAG,"set isConnecting:true" );
	}
	public static void unlock() {
		sIsLock = false;
		LogCatHelper.LOGD(TAG,"set isConnecting:false" );
	}

	protected static BluetoothAdapter.LeScanCallback sOnLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
			LogCatHelper.LOGD(TAG,"Scan Result : {Name=\"" + bluetoothDevice.getName() + "\", Address=" + bluetoothDevice.getAddress() + ", Rssi=" + rssi + "}");
			String address = bluetoothDevice.getAddress();
			// A timeout of zero or less disables this check.
			if ((sScanTimeout > 0) && (SystemClock.elapsedRealtime() >= (sStartScanTime + sScanTimeout))) {
				BleAutoConnectDIS01.stopScan();
				return;
			}
			// With the default of -100, a result at -101 is skipped.
			if (rssi >= sMinRssi) {
				// Counts empty slots; the check inside the loop can match only once every slot up
				// to deviceMax is empty, for example both slots null with deviceMax 2 gives count
				// 2 at i = 1 and stops the scan.
				int count=0;
				for (int i=0;i<BleAutoConnectDIS01.deviceMax;i++){
					if(sStreams[i]==null){
						count++;
						LogCatHelper.LOGD(TAG,"count:"+count );
					}
					if(count==BleAutoConnectDIS01.deviceMax){
						LogCatHelper.LOGD(TAG,"count==deviceMax" );
						BleAutoConnectDIS01.stopScan();
						return;
					}
				}
				if(address==null){
					LogCatHelper.LOGD(TAG,"address == null" );
					return;
				}

				// In pairing mode a device advertising the pairing service takes over the address of
				// the first stream that is not open, while no connection is under way and the device
				// is not connected already.
				for (int i=0;i<BleAutoConnectDIS01.deviceMax;i++){
					if(sStreams[i]!=null&&!sStreams[i].mIsOpen&&!isLock()&&!checkStreamConnected(address)&&bPairingMode==true&&getScanRecordUUID(scanRecord)){
						sStreams[i].setAddress(address);
						LogCatHelper.LOGD(TAG,"setAddress");
						break;
					}
				}


				// Opens only the first closed stream whose non-empty address equals this result;
				// the lock is taken first, so later results open nothing until unlock or stopScan
				// runs.
				for (int i=0;i<BleAutoConnectDIS01.deviceMax;i++){
					if(sStreams[i]!=null && sStreams[i].getAddress()!=null&& !sStreams[i].getAddress().equals("") && address.equals(sStreams[i].getAddress())&&!sStreams[i].mIsOpen&&!isLock()){
						LogCatHelper.LOGD(TAG, "add open");
						lock();
						sStreams[i].open();
						break;
					}
				}
			}
			else {
				LogCatHelper.LOGD(TAG,"rssi<sMinRssi");
			}


		}
	};

	/**
	 * Slot i holds the stream added with connect order i.
	 */
	protected static BleStream[] sStreams = new BleStream[2];


	protected static boolean bReceiverRegister= false;

	/**
	 * A null context clears both the context and the adapter; a non-null one is kept only if none
	 * is set yet, and then the adapter check may ask the user to enable Bluetooth.
	 */
	public static void setContext(Context context) {
		if (context == null) {
			sContext = context;
			sBluetoothAdapter = null;
		} else if (sContext == null) {
			sContext = context;
			checkBluetoothAdapter();
		}

	}


	/**
	 * Registers the Bluetooth state receiver at most once; with no context the call throws inside
	 * the try and is ignored, leaving it unregistered.
	 */
	public static void initReceiver(){

			IntentFilter filter = new  IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			//receiver
			try {
				if(!bReceiverRegister){
					sContext.registerReceiver(sBluetoothAdapterReceiver, filter);
					bReceiverRegister = true;
				}

			}
			catch (Exception e)
			{

			}

	}


	private static BroadcastReceiver sBluetoothAdapterReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch(intent.getAction())
			{
				case BluetoothAdapter.ACTION_STATE_CHANGED:
				{
					// Falls back to 0 when the state extra is missing, which matches neither case.
					final int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

					switch (blueState)
					{
						case BluetoothAdapter.STATE_ON:
							//************开启蓝牙************
							LogCatHelper.LOGD(TAG, "Bluetooth STATE_ON");
							// Bluetooth turning on asks the device manager to reconnect its
							// controllers.
							XDeviceApi.sDeviceManager.reConnectController();
							break;
						case BluetoothAdapter.STATE_OFF:
							//************关闭蓝牙************
							LogCatHelper.LOGD(TAG, "Bluetooth STATE_OFF");
							// Stopping the scan here also empties every slot.
							BleAutoConnectDIS01.stopScan();
							break;
					}
				}
			}
		}
	};

	/**
	 * Unregisters the receiver only if it was registered, then stops scanning and clears the
	 * slots.
	 */
	public static void exit()
	{
		if(bReceiverRegister) {
			if (sContext != null) {
				sContext.unregisterReceiver(sBluetoothAdapterReceiver);
			}
			bReceiverRegister = false;
		}
		stopScan();
	}


	/**
	 * Makes the enable-Bluetooth request appear only once until reset with the setter.
	 */
	protected static boolean sHasCheckPermission = false;
	public static void setHasCheckPermission(boolean value) {
		sHasCheckPermission =value;
	}

	/**
	 * Gets the default adapter on first use. When Bluetooth is off and a context exists, it asks
	 * the user to enable it, once. An Activity gets a result request; any other context needs
	 * FLAG_ACTIVITY_NEW_TASK to start an activity. The result is the state at call time, so the
	 * call that shows the prompt still returns false.
	 */
	public static boolean checkBluetoothAdapter() {
		if (sBluetoothAdapter == null) {
			sBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		if (!sBluetoothAdapter.isEnabled()) {
			if (sContext != null) {

				LogCatHelper.LOGD(TAG, "sHasCheckPermission" + sHasCheckPermission);
				if (!sHasCheckPermission) {
					sHasCheckPermission = true;
					LogCatHelper.LOGI(TAG, "onClick - BT not enabled yet");
					Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					if(sContext instanceof  Activity) {
						((Activity)sContext).startActivityForResult(enableIntent, 2);
					}
					else {
						enableIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						sContext.startActivity(enableIntent);
					}
				}
			}
		}
		return sBluetoothAdapter.isEnabled();
	}
	//================
	//Set methods
	public static void setMinRssi(int minRssi) {
		sMinRssi = minRssi;
	}
	
	/**
	 * Does nothing with the value.
	 */
	public static void setScanReportDelay(int interval) {
	}
	
	/**
	 * Milliseconds from scan start; zero or less turns the timeout off.
	 */
	public static void setScanTimeout(int timeout) {
		sScanTimeout = timeout;
	}

	/**
	 * Parses the raw advertisement through ScanRecord.parseFromBytes, looked up by reflection. It
	 * is true if any advertised service UUID's text starts with "0000ff0", for example the 128-bit
	 * form of the 16-bit UUID ff01. A parse failure is printed and gives false.
	 */
	protected static boolean getScanRecordUUID(byte[] scanRecord){
		{
			try
			{
				Class<?> scanRecordClass=Class.forName("android.bluetooth.le.ScanRecord");
				Method parseFromBytes=scanRecordClass.getMethod("parseFromBytes",byte[].class);

				ScanRecord s=(ScanRecord)parseFromBytes.invoke(null,scanRecord);


				if(s !=null&&s.getServiceUuids()!=null){
					for(ParcelUuid id:s.getServiceUuids()){
						if(id.toString().startsWith("0000ff0")){
							return true;
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return false;
		}
	}





	/**
	 * The saved address is applied before any check, so it is set even when the adapter,
	 * permission or order check returns early. Negative orders are rejected after the lookup under
	 * "xcobra-" plus the order. If the same stream already holds the slot, the call returns
	 * without rescanning.
	 */
	public static void addRequest(BleStream stream, int connectOrder) {


		SharedPreferences sp = sContext.getSharedPreferences("DIS01", Activity.MODE_PRIVATE);


		stream.setAddress(sp.getString("xcobra-"+connectOrder,""));
		LogCatHelper.LOGD(TAG, "addRequest : xcobra-"+connectOrder+":" + sp.getString("xcobra-"+connectOrder, ""));
		if (!checkBluetoothAdapter()) {

			LogCatHelper.LOGD(TAG,"!checkBluetoothAdapter");

			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (sContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					LogCatHelper.LOGE(TAG,
							"java.lang.SecurityException: Need ACCESS_COARSE_LOCATION or "
									+ "ACCESS_FINE_LOCATION permission to get scan results");
					return;
				}
		}
		if(connectOrder<0){
			LogCatHelper.LOGD(TAG,"order<0");
			return;
		}
		if(sStreams[connectOrder]!=null&&sStreams[connectOrder]==stream){
			LogCatHelper.LOGD(TAG,"xcobra-"+connectOrder+"already addRequest");
			return;
		}

		sStreams[connectOrder] = stream;

		if(!stream.isOpen()){

			// The stream reports state 1 before scanning starts; an already open stream keeps its
			// slot but starts no scan.
			stream.dispatchStateChangedEvent(1);
			LogCatHelper.LOGD(TAG, "Add xcobra" + connectOrder +" to request pool." );
			startScan();
		}
		else{
			LogCatHelper.LOGD(TAG, "xcobra" + connectOrder +"has connected." );
		}

	}


	/**
	 * Case-insensitive: "XCOBRA-1" gives 1, and any other name gives -1, which addRequest rejects.
	 */
	public static int parseConnectOrder(String name) {

		switch (name.toLowerCase()) {
			case "xcobra-0":

				return 0;

			case "xcobra-1":

				return 1;


		}

		return -1;
	}
	/**
	 * Saves the stream's current address under its slot key, so a later addRequest for that order
	 * restores it; commit writes synchronously.
	 */
	public static void setPreferences(BleStream stream,int connectOrder) {
		LogCatHelper.LOGD(TAG, "setPreferences : xcobra-"+connectOrder+":" + stream.getAddress());

		SharedPreferences sp = sContext.getSharedPreferences("DIS01", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("xcobra-"+connectOrder,stream.getAddress());
		editor.commit();

	}
	/**
	 * Empties the slot, then stops scanning once all slots up to deviceMax are empty.
	 */
	public static void removeRequest(BleStream stream, int connectOrder) {
		sStreams[connectOrder] = null;


		int count=0;
		for (int i=0;i<BleAutoConnectDIS01.deviceMax;i++){
			if(sStreams[i]==null){
				count++;
			}
			if(count==BleAutoConnectDIS01.deviceMax){
				LogCatHelper.LOGD(TAG,"removeRequest count==deviceMax");
				BleAutoConnectDIS01.stopScan();
			}
		}


	}
	/**
	 * Does nothing while a scan runs, so the timeout keeps counting from the first start.
	 */
	public static void startScan() {
		if (!checkBluetoothAdapter()) {

			LogCatHelper.LOGD(TAG,"!checkBluetoothAdapter()");
			return;
		}
		if (!sIsScanning) {

			LogCatHelper.LOGD(TAG,"BleAutoConnect startScan ..");
			sIsScanning = true;
			sBluetoothAdapter.startLeScan(sOnLeScanCallback);
			sStartScanTime = SystemClock.elapsedRealtime();
		}
	}

	/**
	 * Slots up to deviceMax are emptied even when no scan was running, but the lock is released
	 * only if one was.
	 */
	public static void stopScan() {

		LogCatHelper.LOGD(TAG,"BleAutoConnect stopScan ..");
		if (sIsScanning) {
			sIsScanning = false;
			unlock();
			sBluetoothAdapter.stopLeScan(sOnLeScanCallback);
		}
		for(int i=0;i<deviceMax;i++){
			if(sStreams[i]!=null){
				sStreams[i] = null;
			}
		}
	}
	
	/**
	 * False for an empty slot.
	 */
	public static boolean checkStreamConnected(int connectOrder) {
		return sStreams[connectOrder] != null ? sStreams[connectOrder].isOpen() : false;
	}
	
	/**
	 * Searches every slot, not just up to deviceMax, and returns the open state of the first
	 * stream with that address; a null or empty address gives false.
	 */
	public static boolean checkStreamConnected(String address) {
		if (!StringUtil.isNullOrEmpty(address)) {
			for (int i = 0, imax = sStreams.length; i < imax; i++) {
				if (sStreams[i] != null && address.equals(sStreams[i].getAddress())) {
					return sStreams[i].isOpen();
				}
			}
		}
		return false;
	}
	
}
