/*
 * Runs BLE controllers against Robolectric's Bluetooth shadows. offer makes every new GATT of an
 * address expose services, scan fires the LE scan callbacks, and connect and notify drive the
 * newest GATT's callback. The tests follow a controller from a saved or bonded address through the
 * scan, the connection lock and the connect to decoded state, messages and pause or exit. setUp
 * exits and clears static state; tearDown restores the static flags the tests change.
 */
package com.beldetia.io.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.beldetia.input.ControllerInput;
import com.beldetia.io.decoders.XCobraDecoder;
import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.DeviceVersion;
import com.beldetia.sdk.LaunchMode;
import com.beldetia.sdk.XDeviceApi;
import com.renravio.mirageapi.HostExample;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/** BLE controllers under Robolectric's Bluetooth shadows, run through XDeviceApi as an app runs them. */
@RunWith(RobolectricTestRunner.class)
public class BleControllerTest {
	static final String A = "AA:BB:CC:DD:EE:01", B = "AA:BB:CC:DD:EE:02";
	Application app;
	BluetoothAdapter adapter;

	@Before
	public void setUp() {
		XDeviceApi.exit();
		AutoConnectState.reset();
		LogCatHelper.setLevel(LogCatHelper.DEBUG);
		app = RuntimeEnvironment.getApplication();
		HostExample.bindMirageService(app);
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	@After
	public void tearDown() {
		XDeviceApi.exit();
		XCobraDecoder.sDispatchInputEventInJava = false;
		XDeviceApi.setControllerPairingMode(false);
		// The pairing test raises the DIS01 device count, so it is put back to 1 here.
		BleAutoConnectDIS01.setDeviceMax(1);
	}

	/**
	 * The client config descriptor and allowCharacteristicNotification let enabling notifications
	 * succeed; disallowing it later makes that fail.
	 */
	static BluetoothGattCharacteristic notifying(UUID uuid, ShadowBluetoothGatt g) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		c.addDescriptor(new BluetoothGattDescriptor(BleStream.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
		g.allowCharacteristicNotification(c);
		return c;
	}

	/** Every GATT of the device offers the UUID set and the Device Information strings info0..info5. */
	void offer(String address, int set) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName("Cobra" + set);
		// The interceptor runs for each GATT created for the device, so a reopened connection gets
		// the services again, and calling offer again changes the UUID set.
		shadowOf(device).setGattConnectionInterceptor(gatt -> {
			ShadowBluetoothGatt g = shadowOf(gatt);
			BluetoothGattService s = new BluetoothGattService(BleStream.SERVICE_UUIDS[set], 0);
			s.addCharacteristic(notifying(BleStream.DATA_UUIDS[set], g));
			for (UUID u : BleStream.CHANNEL_UUIDS[set]) s.addCharacteristic(notifying(u, g));
			g.addDiscoverableService(s);
			BluetoothGattService info = new BluetoothGattService(BleStream.DEVICE_INFO_SERVICE_UUID, 0);
			for (int i = 0; i < 6; i++) {
				BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(BleStream.DEVICE_INFO_UUIDS[i],
						BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
				c.setValue("info" + i);
				info.addCharacteristic(c);
			}
			g.addDiscoverableService(info);
		});
	}

	List<BluetoothGatt> gatts(String address) {
		return shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
	}

	/**
	 * The newest GATT: after a reconnect, connect and notify act on the new one, and an empty list
	 * throws.
	 */
	BluetoothGatt gatt(String address) {
		List<BluetoothGatt> list = gatts(address);
		return list.get(list.size() - 1);
	}

	void connect(String address) {
		shadowOf(gatt(address)).notifyConnection(address);
	}

	BluetoothGattCharacteristic characteristic(String address, UUID uuid) {
		for (BluetoothGattService s : gatt(address).getServices())
			if (s.getCharacteristic(uuid) != null) return s.getCharacteristic(uuid);
		return null;
	}

	void notify(String address, UUID uuid, int... bytes) {
		byte[] value = new byte[bytes.length];
		// Bytes are passed as ints and narrowed, so 0xff can be written directly.
		for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
		shadowOf(gatt(address)).getGattCallback().onCharacteristicChanged(gatt(address), characteristic(address, uuid), value);
	}

	void scan(String address, int rssi, byte[] record) {
		// Iterates over a copy, so a callback that stops the scan during the loop doesn't change
		// the list being walked.
		for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
			cb.onLeScan(adapter.getRemoteDevice(address), rssi, record);
	}

	void bluetooth(boolean on) {
		shadowOf(adapter).setEnabled(on);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
		// Idling runs the receivers for the state broadcast before the caller checks states.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void init(DeviceVersion version) {
		XDeviceApi.init(app, version, LaunchMode.ANDROID_DEFAULT);
		// Runs main-thread work that init posted, such as queued connection requests.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int state(int handle) {
		// The -9 default tells a missing value apart from the states 0, 1, 3 and -1 the tests use.
		return XDeviceApi.getInt(handle, 2004, -9);
	}

	String pref(String file, String key) {
		return app.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
	}

	void save(String file, String key, String address) {
		app.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, address).commit();
	}

	/**
	 * Searches from the newest log line, returning the latest onUserCallback message from the
	 * XDeviceApi tag.
	 */
	static String lastUserCallback() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("XDeviceApi");
		for (int i = logs.size() - 1; i >= 0; i--)
			if (logs.get(i).msg.startsWith("onUserCallback")) return logs.get(i).msg;
		return null;
	}

	boolean stateReceiverRegistered() {
		return shadowOf(app).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	@Test
	public void daydreamScanConnectsSavedControllers() {
		save("XDevice", "XCobra-0", A);
		save("XDevice", "XCobra-1", B);
		offer(A, 0);
		offer(B, 1);
		init(DeviceVersion.DAYDREAM_STYLE);
		// State 1 means each saved controller is waiting for its scan result.
		assertEquals(1, state(0));
		assertEquals(1, state(1));
		// Below the minimum of -60 the device is passed over.
		scan(B, -85, null);
		assertTrue(gatts(B).isEmpty());
		scan(B, -50, null);
		// A connection in progress holds the lock, and connecting releases it.
		assertTrue(BleAutoConnectManager.isLock());
		connect(B);
		assertEquals(3, state(1));
		assertEquals(B, pref("XDevice", "XCobra-1"));
		assertFalse(BleAutoConnectManager.isLock());
		scan(A, -50, null);
		connect(A);
		assertEquals(3, state(0));
		assertEquals(A, pref("XDevice", "XCobra-0"));
		// With both controllers connected, no scan callbacks remain.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void dis01ScanConnectsSavedControllerAndReadsItsInformation() {
		save("DIS01", "xcobra-0", A);
		offer(A, 0);
		init(DeviceVersion.DEVELOPMENT_KIT_4_DIS01);
		assertEquals(1, state(0));
		// DIS01 passes over -101 but accepts -100.
		scan(A, -101, null);
		assertTrue(gatts(A).isEmpty());
		scan(A, -100, null);
		connect(A);
		assertEquals(3, state(0));
		assertEquals(A, pref("DIS01", "xcobra-0"));
		// After connecting, the DIS01 stream slot is emptied and the lock is free.
		assertNull(BleAutoConnectDIS01.sStreams[0]);
		assertFalse(BleAutoConnectDIS01.isLock());
		// The device information listener puts the strings into the fields without a message 4.
		assertEquals(A, XDeviceApi.getString(0, 4002, null));
		assertEquals("Cobra0", XDeviceApi.getString(0, 4003, null));
		for (int i = 0; i < 6; i++) assertEquals("info" + i, XDeviceApi.getString(0, 4004 + i, null));
	}

	@Test
	public void dis01PairingModeTakesTheAddressOfAnAdvertisingDevice() {
		// Both classes parse controller names without regard to case; a name that isn't a
		// controller gives -1.
		assertEquals(0, BleAutoConnectDIS01.parseConnectOrder("XCobra-0"));
		assertEquals(1, BleAutoConnectManager.parseConnectOrder("xcobra-1"));
		assertEquals(-1, BleAutoConnectManager.parseConnectOrder("VRDevice"));
		// Two advertisement records that differ only in their last two bytes; only pairing is
		// accepted in pairing mode.
		byte[] pairing = {2, 1, 6, 3, 3, 0x00, (byte) 0xff};
		byte[] other = {2, 1, 6, 3, 3, 0x0d, 0x18};
		offer(A, 0);
		offer(B, 0);
		XDeviceApi.setControllerCount(2);
		init(DeviceVersion.DEVELOPMENT_KIT_4_DIS01);
		XDeviceApi.setControllerPairingMode(true);
		// The other record and the -101 pairing result open nothing; the -50 pairing result opens
		// one GATT and gives slot 0 A's address.
		scan(A, -50, other);
		scan(A, -101, pairing);
		assertTrue(gatts(A).isEmpty());
		scan(A, -50, pairing);
		assertEquals(1, gatts(A).size());
		assertEquals(A, BleAutoConnectDIS01.sStreams[0].getAddress());
		assertFalse(A.equals(BleAutoConnectDIS01.sStreams[1].getAddress()));
		// While A connects, another pairing device takes no stream's address; then the free one.
		scan(B, -50, pairing);
		assertEquals(A, BleAutoConnectDIS01.sStreams[0].getAddress());
		connect(A);
		assertEquals(3, state(0));
		scan(B, -50, pairing);
		assertEquals(1, gatts(B).size());
		assertEquals(B, BleAutoConnectDIS01.sStreams[1].getAddress());
		// onResume registers the Bluetooth state receiver; onPause removes it and leaves no scan
		// callbacks.
		XDeviceApi.onResume();
		assertTrue(stateReceiverRegistered());
		XDeviceApi.onPause();
		assertFalse(stateReceiverRegistered());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void endedOpenReleasesTheLockAndBluetoothOnRequeues() {
		save("XDevice", "XCobra-0", A);
		offer(A, 0);
		init(DeviceVersion.DAYDREAM_STYLE);
		// A scan result that arrives as Bluetooth goes off: the open fails at once.
		bluetooth(false);
		scan(A, -50, null);
		// The failed open ends at state 0 without keeping the lock; turning Bluetooth on queues
		// the controller again at state 1.
		assertEquals(0, state(0));
		assertFalse(BleAutoConnectManager.isLock());
		bluetooth(true);
		assertEquals(1, state(0));
		scan(A, -50, null);
		assertEquals(1, gatts(A).size());
		// A failed connection reports -1, frees the lock and queues the controller again.
		shadowOf(adapter.getRemoteDevice(A)).simulateGattConnectionChange(133, 0);
		assertEquals(1, state(0));
		assertFalse(BleAutoConnectManager.isLock());
		scan(A, -50, null);
		connect(A);
		assertEquals(3, state(0));
		// onPause removes the receiver and scans even with a controller connected, and onResume
		// registers the receiver again.
		XDeviceApi.onPause();
		assertFalse(stateReceiverRegistered());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		XDeviceApi.onResume();
		assertTrue(stateReceiverRegistered());
	}

	@Test
	public void notificationsBecomeControllerState() {
		save("XDevice", "XCobra-0", A);
		save("XDevice", "XCobra-1", B);
		offer(A, 1);
		offer(B, 2);
		init(DeviceVersion.DAYDREAM_STYLE);
		scan(A, -50, null);
		connect(A);
		scan(B, -50, null);
		connect(B);
		ControllerInput left = new ControllerInput("XCobra-0"), right = new ControllerInput("XCobra-1");
		// Variant 1: buttons, touch x, y, trigger, rotation w at 11, battery at 19.
		notify(A, BleStream.DATA_UUIDS[1], 0x40, 0, 255, 0, 51, 0, 0, 0, 0, 0, 0, 0xff, 0x7f, 0, 0, 0, 0, 0, 0, 80);
		left.updateState();
		assertTrue(left.getButton(0x40));
		// 255 reads as 1.0 on axis 2 and 51 as 0.2 (51/255) on axis 0; battery 80 appears at key
		// 2005 of handle 0.
		assertEquals(1f, left.getAxis(2), 1e-3);
		assertEquals(0.2f, left.getAxis(0), 1e-3);
		assertEquals(80, XDeviceApi.getInt(0, 2005, 0));
		// Variant 2: rotation w at 6, accelerometer x at 8, buttons at 14, battery at 17.
		notify(B, BleStream.DATA_UUIDS[2], 0, 0, 0, 0, 0, 0, 0xff, 0x7f, 0, 4, 0, 0, 0, 0, 0x10, 0, 0, 60, 0, 0);
		right.updateState();
		assertTrue(right.getButton(0x10));
		float[] rotation = new float[4];
		right.getRotation(rotation, 0);
		// 0xff, 0x7f at bytes 6 and 7 is 32767 little-endian, read as rotation w of 1.0.
		assertEquals(1f, rotation[3], 1e-3);
		assertEquals(60, XDeviceApi.getInt(1, 2005, 0));
		// A one-byte notification updates only the battery level, here 42.
		notify(B, BleStream.DATA_UUIDS[2], 42);
		assertEquals(42, XDeviceApi.getInt(1, 2005, 0));
		// Java-dispatch mode: the decoded events update the readers of the handle.
		XCobraDecoder.sDispatchInputEventInJava = true;
		ControllerInput dispatched = new ControllerInput("XCobra-0");
		notify(A, BleStream.DATA_UUIDS[1], 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xff, 0x7f, 0, 0, 0, 0, 0, 0, 0);
		// No updateState call here: the reader's state comes from the dispatched event alone.
		assertTrue(dispatched.getButton(0x40));
		assertFalse(dispatched.getButton(0x01));
		XCobraDecoder.sDispatchInputEventInJava = false;
		// A lost connection queues the controller again; reconnected with UUID set 0 it is read as variant 0.
		shadowOf(gatt(A)).notifyDisconnection(A);
		assertEquals(1, state(0));
		offer(A, 0);
		scan(A, -50, null);
		connect(A);
		notify(A, BleStream.DATA_UUIDS[0], 0, 2, 0, 0);
		ControllerInput again = new ControllerInput("XCobra-0");
		again.updateState();
		// Bytes 0 and 2 little-endian give 0x0200, so variant 0 reads button 0x200.
		assertTrue(again.getButton(0x200));
	}

	@Test
	public void messagesReportInformationSwitchNotificationsAndOpenOrClose() {
		save("XDevice", "XCobra-0", A);
		offer(A, 0);
		init(DeviceVersion.DAYDREAM_STYLE);
		scan(A, -50, null);
		connect(A);
		XDeviceApi.sendMessage(0, 4, 0, 0);
		// Message 4 fills key 4002 with the address, 4003 with the name and 4004 to 4009 with the
		// six information strings.
		assertEquals(A, XDeviceApi.getString(0, 4002, null));
		assertEquals("Cobra0", XDeviceApi.getString(0, 4003, null));
		for (int i = 0; i < 6; i++) assertEquals("info" + i, XDeviceApi.getString(0, 4004 + i, null));
		XDeviceApi.sendMessage(0, 12, 0, -1);
		assertEquals("onUserCallback XCobra-0 0 2", lastUserCallback());
		BluetoothGattCharacteristic channel0 = characteristic(A, BleStream.CHANNEL_UUIDS[0][0]);
		shadowOf(gatt(A)).disallowCharacteristicNotification(channel0);
		XDeviceApi.sendMessage(0, 12, 0, -1);
		// After notifications on channel 0 are disallowed, the same message 12 reports -2 instead
		// of 2.
		assertEquals("onUserCallback XCobra-0 0 -2", lastUserCallback());
		notify(A, BleStream.CHANNEL_UUIDS[0][0], 1, 7);
		// A notification of 1, 7 on channel 0 reports 7 through the user callback.
		assertEquals("onUserCallback XCobra-0 0 7", lastUserCallback());
		XDeviceApi.sendMessage(0, 5, 0, 0);
		assertEquals(0, state(0));
		// Message 5 with 0 closes the GATT and sets state 0, and a later scan opens nothing; with
		// 1 it opens a new GATT at state 1.
		assertTrue(shadowOf(gatts(A).get(0)).isClosed());
		scan(A, -50, null);
		assertEquals(1, gatts(A).size());
		XDeviceApi.sendMessage(0, 5, 1, 0);
		assertEquals(2, gatts(A).size());
		assertEquals(1, state(0));
	}

	@Test
	public void ximRd06TriesBondedDevicesInsteadOfAScan() {
		offer(A, 0);
		offer(B, 0);
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(adapter.getRemoteDevice(A), adapter.getRemoteDevice(B))));
		init(DeviceVersion.XIM_RD06);
		assertEquals(1, state(0));
		assertEquals(1, state(1));
		// XIM_RD06 starts no scan: both controllers wait on bonded devices.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		// One connection at a time: the second bonded device waits for the first, also when a
		// failed first attempt queues its controller behind the second.
		String first = gatts(A).isEmpty() ? B : A, second = first.equals(A) ? B : A;
		assertTrue(gatts(second).isEmpty());
		shadowOf(gatt(first)).getGattCallback().onConnectionStateChange(gatt(first), 133, BluetoothProfile.STATE_DISCONNECTED);
		// The failed first attempt opens a new GATT for the same device, and the second device
		// still has none.
		assertEquals(2, gatts(first).size());
		assertTrue(gatts(second).isEmpty());
		connect(first);
		assertEquals(3, state(0));
		assertEquals(first, pref("XDevice", "XCobra-0"));
		// Runs delayed main-looper work so the second device gets a GATT before connect(second)
		// looks for it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		connect(second);
		assertEquals(3, state(1));
		// Raw controller state: buttons and the battery level at 42.
		int[] packet = new int[44];
		packet[0] = 0x10;
		// A 44-byte raw packet: buttons 0x10 at byte 0 and battery 90 at byte 42.
		packet[42] = 90;
		notify(second, BleStream.DATA_UUIDS[0], packet);
		ControllerInput right = new ControllerInput("XCobra-1");
		right.updateState();
		assertTrue(right.getButton(0x10));
		assertEquals(90, XDeviceApi.getInt(1, 2005, 0));
		XDeviceApi.sendMessage(XDeviceApi.getInputDeviceHandle("XHawk-0"), 12, 0, -1);
		XDeviceApi.onPause();
		assertFalse(stateReceiverRegistered());
		// onPause also stops scanning.
		assertFalse(BleAutoConnectManager.sIsScanning);
		// After exit no GATT is open or opening, the bonded devices being still there.
		XDeviceApi.onResume();
		XDeviceApi.exit();
		// Running a second of main-looper work lets the closing finish before every GATT of A and
		// B is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (String address : new String[] {A, B})
			for (BluetoothGatt g : gatts(address))
				assertTrue(shadowOf(g).isClosed());
	}
}
