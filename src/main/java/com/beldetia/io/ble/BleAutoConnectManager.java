/*
 * Automatically reconnects up to four Bluetooth LE streams, each held in a fixed slot keyed by an
 * order number. Callers register a stream with addRequest, which marks its order as pending and
 * starts either an LE scan or a repeated walk over bonded devices. Every found device goes through
 * the scan callback, which filters by timeout, pending count and signal strength before
 * tryConnectBluetoothDevice matches it to a pending slot. One global lock lets only one connection
 * attempt run at a time. A pending order is dropped once its stream is open or starts opening, and
 * scanning stops when none remain.
 */
package com.beldetia.io.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.XDeviceApi;
import com.beldetia.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class BleAutoConnectManager {

	public static final int BLE_DEVICE_COBRA_L = 0;

	public static final int BLE_DEVICE_COBRA_R = 1;
	
	public static final int BLE_DEVICE_XHWAK = 2;

	public static final int BLE_DEVICE_IMU  = 3;

	public static final int BLE_DEVICE_UNKNOW  = -1;

	protected static final String TAG = BleAutoConnectManager.class.getSimpleName();

	protected static Context sContext;

	protected static BluetoothAdapter sBluetoothAdapter;

	/**
	 * Weakest signal strength, in dBm, a scanned device may have and still be tried.
	 */
	protected static int sMinRssi = -60;

	protected static boolean sIsScanning = false;

	/**
	 * Elapsed-realtime milliseconds of the latest startScan call; -1 until the first scan.
	 */
	protected static long sStartScanTime = -1;

	/**
	 * Scan lifetime in milliseconds, 600000 (ten minutes) by default; zero or negative turns the
	 * timeout check off.
	 */
	protected static int sScanTimeout = 60 * 10 * 1000;

	protected static int deviceMax = 2;

	protected static boolean bReceiverRegister  = false;

	/**
	 * 设置需要连接的设备数量
	 * @param max 设备数量
	 */
	public static void setDeviceMax(int max){
		// Values above 4 are clamped to 4; smaller values, including zero or negatives, are stored
		// as given.
		if (max > 4){
			deviceMax = 4;
		}else {
			deviceMax = max;
		}
	}
	/**
	 *设备是否在连接
	 */
	private static boolean sIsLock = false;

	/**
	 * 是否使用已配对表获取连接顺序
	 */
	public static boolean sUseBondedDevices = false;

	/**
	 * while sUseBondedDevices=true,this is the count of retries left while a connection is in progress.
	 */
	public static int sStartScanTryCount = 0;

	//回调
	protected static BluetoothAdapter.LeScanCallback sOnLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Example: a scan started at 5000 ms with the default timeout ends on the first result
			// arriving at or after 605000 ms.
			if ((sScanTimeout > 0) && (SystemClock.elapsedRealtime() >= (sStartScanTime + sScanTimeout))) {
				LogCatHelper.LOGD(TAG, "Stop scan because SystemClock.elapsedRealtime()>=(sStartScanTime+sScanTimeout)");
				stopScan();
				return;
			}

			if (sRequestOrders.size() <= 0) {
				LogCatHelper.LOGD(TAG, "Stop scan because sRequestOrders.size()<=0");
				stopScan();
				return;
			}

			LogCatHelper.LOGD(TAG, "Scan Result : {Name=\"" + device.getName() + "\", Address=" + device.getAddress() + ", Rssi=" + rssi + "}");

			// Bonded devices come with rssi 0, so only a weak scan result is passed over.
			if (rssi < sMinRssi) {
				return;
			}

			tryConnectBluetoothDevice(device);
		}
	};

	/**
	 * BleStream容器
	 * sStreams[0] is for left cobra.
	 * sStreams[1] is for right cobra.
	 * sStreams[2] is for xHawk.
	 * sStreams[3] is for imu.
	 */
	protected static BleStream[] sStreams = new BleStream[4];

	/**
	 * Slot indexes still waiting for a connection, walked front to back by
	 * tryConnectBluetoothDevice and getConnectOrder.
	 */
	protected static List<Integer> sRequestOrders = new ArrayList<Integer>();

	//是否已请求过开启蓝牙
	protected static boolean sHasCheckPermission = false;

	/**
	 * A null context clears both context and adapter; a non-null one is taken only while none is
	 * set, so later contexts are ignored until a null reset.
	 */
	public static void setContext(Context context) {
		if( context == null ){
			sContext = context;
			sBluetoothAdapter = null;
		}else{
			if (sContext == null){
				sContext = context;
				checkBluetoothAdapter();
			}
		}
	}

	private static BroadcastReceiver sBluetoothAdapterReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
			case BluetoothAdapter.ACTION_STATE_CHANGED:
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					LogCatHelper.LOGD(TAG, "Bluetooth STATE_OFF");
					// Clearing the request flag lets checkBluetoothAdapter prompt again after
					// Bluetooth is switched off.
					sIsScanning = false;
					sHasCheckPermission = false;
					break;
				case BluetoothAdapter.STATE_ON:
					LogCatHelper.LOGD(TAG, "Bluetooth STATE_ON");
					XDeviceApi.sDeviceManager.reConnectController();
					break;
				}
				break;
			}
		}
	};

	public static boolean isLock(){
		return sIsLock;
	}

	/**
	 * The lock is one flag for all slots, so a device found while any connection runs is skipped,
	 * not queued.
	 */
	public static void lock(){
		sIsLock = true;
		LogCatHelper.LOGD(TAG,"set isConnecting:true");
	}

	public static void unlock(){
		sIsLock = false;
		LogCatHelper.LOGD(TAG,"set isConnecting:false");
	}

	public static void initReceiver(){
		IntentFilter aBleScanIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		try {
			// Registers at most once; an exception during registration, such as with no context
			// set, is swallowed and leaves the flag false.
			if(!bReceiverRegister) {
				sContext.registerReceiver(sBluetoothAdapterReceiver, aBleScanIntentFilter);
				bReceiverRegister = true;
			}
		}catch (Exception e){}
	}

	public static void exit() {
		if(bReceiverRegister){
			sContext.unregisterReceiver(sBluetoothAdapterReceiver);
			bReceiverRegister = false;
		}
		stopScan();
	}

	/**
	 * 蓝牙未开启时只请求一次开启蓝牙
	 * @return 蓝牙是否已开启
	 */
	public static boolean checkBluetoothAdapter() {
		if (sBluetoothAdapter == null) {
			sBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		if (!sBluetoothAdapter.isEnabled() && sContext != null) {
			// Only the first check while Bluetooth is off shows the enable prompt; later checks
			// just report the state until STATE_OFF resets the flag.
			if (sHasCheckPermission ==true) {
				return sBluetoothAdapter.isEnabled();
			}
			sHasCheckPermission = true;

			LogCatHelper.LOGI(TAG, "onClick - BT not enabled yet");
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			if(sContext instanceof Activity){
				((Activity)sContext).startActivityForResult(enableBtIntent, 2);
			}else {
				// A non-activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
				enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				sContext.startActivity(enableBtIntent);
			}
		}

		return sBluetoothAdapter.isEnabled();
	}

	public static void setMinRssi(int minRssi) {
		sMinRssi = minRssi;
	}

	public static void setScanReportDelay(int delayUnit) {}

	public static void setScanTimeout(int timeout) {
		sScanTimeout = timeout;
	}

	public static void addRequest(BleStream stream, int order) {
		LogCatHelper.LOGD(TAG, "Info : Stream" + stream + " Order=" + order);
		// Nothing is recorded when Bluetooth is off or order is negative; order must also be below
		// 4, the size of sStreams.
		if (checkBluetoothAdapter() && order >= 0) {
			if ((sStreams[order] != null) && (sStreams[order] != stream)) {
				LogCatHelper.LOGD(TAG, "sStreams[order]!=null@addRequest");
			}

			sStreams[order] = stream;

			if (sRequestOrders.indexOf(order) == -1) {
				
				LogCatHelper.LOGD(TAG, "stream.isOpen()" + (stream != null) + ";" + ((stream != null && !stream.isOpen()) ? true : false));
				
				// An already open stream is not queued, yet startScan still runs below.
				if ((stream != null) && (!stream.isOpen())) {
					sRequestOrders.add(order);
					stream.dispatchStateChangedEvent(1);
					LogCatHelper.LOGD(TAG, "Add Device@(order=" + order + ") to request pool.");
				} else {
					LogCatHelper.LOGD(TAG, "Device@(order=" + order + ") has connected.");
				}
			}

			startScan();
		}
	}

	public static void removeRequest(BleStream stream, int order) {
		if (sStreams[order] == stream) {
			// Boxing removes the order by value; remove(int) would treat it as a list index.
			sRequestOrders.remove(new Integer(order));

			if (sRequestOrders.size() <= 0) {
				stopScan();
			}
		}
	}
	/**
	 * 扫描已配对的蓝牙设备来代替bleScan
	 */
	protected static void doScanFromBondedDevices() {
		//没有设备正在连接时扫描已配对设备，否则稍后重试
		if (!sIsLock) {
			// While a connection holds the lock, up to five retries run 100 ms apart before the
			// lock is forced off.
			sStartScanTryCount = 5;
			sIsScanning = true;
			//获取已配对的蓝牙设备
			// Bonded devices are fed into the normal scan callback with rssi 0 and no scan record,
			// so both scan modes share one matching path.
			for (BluetoothDevice b : sBluetoothAdapter.getBondedDevices().toArray(new BluetoothDevice[0])) {
				// A stopScan call clears sIsScanning, which ends the walk mid-list and stops
				// rescheduling.
				if (!sIsScanning) {
					break;
				}

				if (!checkStreamConnected(b.getAddress())) {
					//去连接已配对的设备，设置rssi为0
					sOnLeScanCallback.onLeScan(b, 0, null);
				}
			}
			// While scanning, the walk repeats every 100 ms; without XDeviceApi.sJuggler it runs
			// once.
			if (sIsScanning && (XDeviceApi.sJuggler != null)) {
				XDeviceApi.sJuggler.delayCall(new Runnable() {
					@Override
					public void run() {
						doScanFromBondedDevices();
					}
				}, 100);
			}
		} else {
			// Post-decrement: from 5, checks at 5 down to 1 schedule five retries; at 0 the lock
			// is cleared and the walk reruns at once, resetting the count.
			if (sStartScanTryCount-- > 0) {
				if (XDeviceApi.sJuggler != null) {
					XDeviceApi.sJuggler.delayCall(new Runnable() {
						@Override
						public void run() {
							doScanFromBondedDevices();
						}
					}, 100);
				}
			} else {
				unlock();
				doScanFromBondedDevices();
			}
		}
	}

	public static void startScan() {
		if (checkBluetoothAdapter()) {
			// Resetting the start time extends the timeout window even when a scan is already
			// running.
			sStartScanTime = SystemClock.elapsedRealtime();

			if (sUseBondedDevices) {
				//先尝试使用已配对的列表
				doScanFromBondedDevices();
			} else {
				LogCatHelper.LOGD(TAG, "sIsScanning :"+sIsScanning);
				if (!sIsScanning) {
					LogCatHelper.LOGD(TAG, "[jdoe] BleAutoConnect startScan ..");
					sIsScanning = true;

					sBluetoothAdapter.startLeScan(sOnLeScanCallback);
				}
			}
		}
	}

	public static void stopScan() {
		if (checkBluetoothAdapter()) {
			// In bonded mode only the polling loop ends; pending orders are kept.
			if (sUseBondedDevices) {
				sIsScanning = false;
			} else {
				if (sIsScanning) {
					sIsScanning = false;

					sBluetoothAdapter.stopLeScan(sOnLeScanCallback);

					if (sRequestOrders.size() > 0 ) {
						// Removing the list from itself empties it, so an ended LE scan drops
						// every pending request until they are added again.
						sRequestOrders.removeAll(sRequestOrders);
					}
				}
			}
		}
	}
	/**
	 *	读取到蓝牙设备的mac地址后，在这里设置设备的连接顺序
	 * 	将读取到mac地址，并且存储到对应的BleStream中
	 * 	再去连接
	 */
	public static void tryConnectBluetoothDevice(BluetoothDevice device) {
		String address = device.getAddress();
		for (int i = 0; i < sRequestOrders.size(); i += 1) {
			int index = sRequestOrders.get(i);
			if ((index < 0) && (index >= sStreams.length)) {
				Log.e(TAG, "index ERROR");
			} else {
				BleStream s = sStreams[sRequestOrders.get(i)];
				LogCatHelper.LOGD(TAG, "isConnecting = "+sIsLock);
				if ((s != null) && address.equals(s.getAddress())) {
					// While another connection holds the lock, this result is dropped; a later
					// result for the same device can try again.
					if(isLock()){
						return;
					}else {
						// Locked first: an open that ends at once (Bluetooth off, no gatt) unlocks it again.
						lock();
						if (connectBluetoothDevice(sRequestOrders.get(i), address)) {
							LogCatHelper.LOGD(TAG,"connectBluetoothDevice:" + address);
							return;
						}
						// A refused attempt releases the lock so the next match or result can try.
						unlock();
					}
				}
			}
		}

		// This fallback only ever returns an order in bonded mode, and the order must still be
		// pending; it too waits while a connection holds the lock.
		int connectOrder = getConnectOrder(address);
		// This lets an unknown bonded address fill the first pending closed slot;
		// connectBluetoothDevice then stores the address in that stream.
		if ((connectOrder >= 0) && (sRequestOrders.indexOf(connectOrder) != -1) && !isLock()) {
			lock();
			if (!connectBluetoothDevice(connectOrder, address)) {
				unlock();
			}
		}
	}
	/**
	 *	手柄进行连接状态的转换
	 * @param order 设备的连接顺序
	 * @param address 设备的MAC地址
	 * @return 是否已连接或开始连接
	 */
	public static boolean connectBluetoothDevice(int order, String address) {
		BleStream stream = sStreams[order];
		boolean b = false;

		int checkOrder = -1;
		// Finds the first slot already bound to this address, so one device never fills two slots.
		for(int i= 0, imax=sStreams.length; i < imax; i += 1){
			if( sStreams[i]  != null && address.equals( sStreams[i].getAddress() )){
				checkOrder = i;
				break;
			}
		}
		if( checkOrder == -1){
			checkOrder = order;
		}


		// Example: address stored in sStreams[1], called with order 0, gives checkOrder 1, so
		// nothing opens and false is returned.
		if ((stream != null) && (order == checkOrder)) {
			String streamAddress = stream.getAddress();

			// An open stream counts as success even when bound to another address, which just
			// clears the pending order.
			if (stream.isOpen()) {
				if (address.equals(streamAddress)) {
					b = true;
				} else {
					LogCatHelper.LOGD(TAG, "Device@(order=" + order + ") has been connected to " + stream.getAddress() + ".");
					b = true;
				}
			} else {
				if (address.equals(streamAddress)) {
					LogCatHelper.LOGD(TAG, "Device@(order=" + order + ") trys to connect to " + stream.getAddress() + " again.");
				} else {
					stream.setAddress(address);
				}

				stream.open();

				// True here means an attempt started, not that the stream is connected.
				b = true;
			}
		}

		if (b == true) {
			LogCatHelper.LOGD(TAG, "Device@(order=" + checkOrder + ") auto connect to " + address);

			sRequestOrders.remove(new Integer(order));

			if (sRequestOrders.size() <= 0) {
				stopScan();
			}
		}

		return b;
	}

	/**
	 * 这里的name由于要设置连接顺序因此我们使用连接顺序作为手柄的名称进行区分
	 * 目前第一个手柄设置为xcobra-0，为左手手柄
	 * 第二个手柄设置为Xcobra-1，为右手手柄
	 * @param name bluetooth 名称
	 * @return 返回连接顺序，目前最多两个手柄连接，因此需要区分
	 */
	public static int parseConnectOrder(String name) {
		// Matching ignores case, so "XCobra-1" yields 1; name must be non-null.
		switch (name.toLowerCase()) {
			case "xcobra-0":
				return BLE_DEVICE_COBRA_L;
			case "xcobra-1":
				return BLE_DEVICE_COBRA_R;
			default:
				return BLE_DEVICE_UNKNOW;
		}
	}

	/**
	 * 使用已配对设备时，返回第一个未连接的请求顺序
	 * @param macAddress 设备的MAC地址
	 * @return 返回设备的顺序，没有时返回-1
	 */
	public static int getConnectOrder(String macAddress) {
		if (sUseBondedDevices) {
			int imax = sRequestOrders.size();
			for (int i = 0; i < imax; i += 1) {

				// Picks the first pending order whose slot is empty or closed; macAddress plays no
				// part in the choice.
				if (!checkStreamConnected(sRequestOrders.get(i))) {
					return sRequestOrders.get(i);
				}
			}
		}

		return -1;
	}

	public static boolean checkStreamConnected(int order) {
		return (sStreams[order] != null) ? sStreams[order].isOpen() : false;
	}

	public static boolean checkStreamConnected(String address) {
		// A null or empty address gives false; otherwise the first slot holding that address
		// decides, and no match gives false.
		if (!StringUtil.isNullOrEmpty(address)) {
			for (int i= 0, imax=sStreams.length; i < imax; i += 1) {
				if ((sStreams[i] != null) && address.equals(sStreams[i].getAddress())) {
					return sStreams[i].isOpen();
				}
			}
		}

		return false;
	}
}
