/*
 * Connects to a BLE device by address over GATT and finds which of three known service and data
 * characteristic sets it offers. It then turns on notifications for the data characteristic and
 * reads the Device Information strings one request at a time. Each notification is copied into a
 * reused read buffer and handed to the read listener, with the channel index for channel
 * characteristics. Writes go to the data or channel characteristic. mGatt marks the live attempt:
 * callbacks carrying another gatt are ignored or just closed. Flags shared between callers and
 * callbacks change under the object's lock. setAddress must come before open(), and progress is
 * reported as states 2, 3, -1 and -2.
 */
package com.beldetia.io.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;

import com.beldetia.io.BufferPointer;
import com.beldetia.io.IStreamReadListener;
import com.beldetia.io.IStreamStateChangedListener;
import com.beldetia.io.IStreamable;
import com.beldetia.os.LogCatHelper;
import com.beldetia.utils.StringUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;

/**
 * A stream over a BLE GATT connection. Reads arrive as notifications only.
 * <p>
 * UUID sets (index = {@link #getUUIDsId()}), all 16-bit style 0000xxxx-0000-1000-8000-00805f9b34fb:
 * <ul>
 * <li>0 (DIS01 controller): service ff00, data ff01, channels 0..2 = ff02, ff03, ff04.</li>
 * <li>1: service fe00, data fe01, no channels.</li>
 * <li>2: service fd00, data fd01, no channels.</li>
 * </ul>
 * Channel n is the n-th channel characteristic. Device Information (180a) is read after connecting.
 */
@SuppressLint("MissingPermission")
@SuppressWarnings("deprecation")
public class BleStream implements IStreamable {
	public static final String TAG = BleStream.class.getSimpleName();

	/**
	 * The three arrays are indexed alike by the set id: onServicesFound walks SERVICE_UUIDS and
	 * uses the same index in DATA_UUIDS and CHANNEL_UUIDS, so a new set needs an entry in each
	 * array.
	 */
	public static final UUID[] SERVICE_UUIDS = {uuid16(0xff00), uuid16(0xfe00), uuid16(0xfd00)};
	public static final UUID[] DATA_UUIDS = {uuid16(0xff01), uuid16(0xfe01), uuid16(0xfd01)};
	public static final UUID[][] CHANNEL_UUIDS = {{uuid16(0xff02), uuid16(0xff03), uuid16(0xff04)}, {}, {}};
	/**
	 * Client characteristic configuration descriptor; writeNotification writes it so the device
	 * starts or stops sending.
	 */
	public static final UUID CLIENT_CONFIG_UUID = uuid16(0x2902);
	public static final UUID DEVICE_INFO_SERVICE_UUID = uuid16(0x180a);
	/** Model number, serial number, firmware, hardware, software revision, manufacturer name. */
	public static final UUID[] DEVICE_INFO_UUIDS = {uuid16(0x2a24), uuid16(0x2a25), uuid16(0x2a26),
			uuid16(0x2a27), uuid16(0x2a28), uuid16(0x2a29)};

	/**
	 * Puts the 16-bit value into the Bluetooth base UUID; for example, 0xff01 gives
	 * 0000ff01-0000-1000-8000-00805f9b34fb.
	 */
	public static UUID uuid16(int value) {
		return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", value));
	}

	public static BleStream newInstance(Context context) {
		LogCatHelper.LOGD(TAG, "Instantiate a ble stream.");
		return new BleStream(context);
	}

	public BleStream(Context context) {
		this.mContext = context;
	}

	/** Public: BleAutoConnectDIS01 reads it directly. */
	public boolean mIsOpen = false;
	protected boolean mIsConnecting = false;
	protected boolean mIsEnabled = true;
	protected String mAddress;
	protected Context mContext;
	protected BluetoothGatt mGatt;
	protected int mUUIDsId = -1;
	protected BluetoothGattCharacteristic mDataCharacteristic;
	/**
	 * Stays empty until services are found, so getChannelCharacteristic returns null and channel
	 * writes return -1.
	 */
	protected BluetoothGattCharacteristic[] mChannelCharacteristics = new BluetoothGattCharacteristic[0];
	/**
	 * Grows only and is reused for every notification; mSizeHasRead holds the byte count of the
	 * last one.
	 */
	protected byte[] mBufferRead;
	protected int mSizeHasRead;
	protected IStreamStateChangedListener mStateChangedListener;
	protected IStreamReadListener mReadListener;
	protected Runnable mOnDeviceInfoReadListener;
	/** 0 not started, 1 reading, 2 done. */
	protected int mInfoState = 0;
	/**
	 * Device Information characteristics still to read; they are read one by one because each read
	 * waits for its callback before the next starts.
	 */
	protected ArrayDeque<BluetoothGattCharacteristic> mInfoQueue = new ArrayDeque<>();
	/**
	 * Indexed like DEVICE_INFO_UUIDS; open() replaces it, so the getters return null until a read
	 * succeeds.
	 */
	protected String[] mDeviceInfo = new String[DEVICE_INFO_UUIDS.length];
	protected String mDeviceName;

	/**
	 * Starts connecting to the device at the address; the result comes as state 3 or -1.
	 */
	public void open() {
		// Quick exit; the check is repeated under the lock below because another thread may start
		// an attempt in between.
		synchronized (this) {
			if (mIsOpen || mIsConnecting) {
				LogCatHelper.LOGD(TAG, "open() ignored: already open or connecting " + mAddress);
				return;
			}
		}
		BluetoothAdapter adapter = getAdapter();
		// checkBluetoothAddress accepts only the colon-separated six-byte format with uppercase
		// hex.
		if (StringUtil.isNullOrEmpty(mAddress) || !BluetoothAdapter.checkBluetoothAddress(mAddress)
				|| adapter == null || !adapter.isEnabled()) {
			LogCatHelper.LOGE(TAG, "Can't open " + mAddress + ": no address or bluetooth off.");
			// A failed start still releases the lock, as a successful connect does in
			// onServicesFound.
			releaseLock();
			dispatchStateChangedEvent(-1);
			return;
		}
		BluetoothDevice device = adapter.getRemoteDevice(mAddress);
		synchronized (this) {
			if (mIsOpen || mIsConnecting) return;
			mIsConnecting = true;
			// Clears the previous connection's set and info so none of it carries over to this
			// attempt.
			mUUIDsId = -1;
			mInfoState = 0;
			mInfoQueue.clear();
			mDeviceInfo = new String[DEVICE_INFO_UUIDS.length];
		}
		dispatchStateChangedEvent(2);
		LogCatHelper.LOGD(TAG, "connectGatt " + mAddress);
		// autoConnect is false, so this is a direct connect; callbacks may run on another thread
		// before this call returns.
		BluetoothGatt gatt = device.connectGatt(mContext, false, mGattCallback);
		synchronized (this) {
			// If adoptGatt returns this gatt, it is the live one, whether adopted here or by an
			// earlier callback.
			if (gatt != null && gatt == adoptGatt(gatt)) return;
			// A returned gatt that is not live belongs to an attempt that close() or
			// dropConnection already ended, so it is closed here; a null gatt while still
			// connecting falls through as a connectGatt failure.
			if (gatt != null || !mIsConnecting) {
				// close() or a failed callback already ended this attempt.
				if (gatt != null) gatt.close();
				return;
			}
			mIsConnecting = false;
		}
		LogCatHelper.LOGE(TAG, "connectGatt failed " + mAddress);
		releaseLock();
		dispatchStateChangedEvent(-1);
	}

	/**
	 * The gatt of the running attempt; a callback may come before connectGatt() returns, so the
	 * first gatt seen while connecting becomes the current one.
	 */
	protected synchronized BluetoothGatt adoptGatt(BluetoothGatt gatt) {
		// Adopts only when there is no gatt and an attempt is running; callers compare the result
		// to their own gatt to learn whether theirs is live.
		if (mGatt == null && mIsConnecting) mGatt = gatt;
		return mGatt;
	}

	/**
	 * Disconnects and reports -2 if the stream was open or connecting.
	 */
	public void close() {
		BluetoothGatt gatt;
		boolean wasActive, wasConnecting;
		synchronized (this) {
			// Clearing mGatt under the lock makes later callbacks see gatt != mGatt, so
			// dropConnection only closes them and reports nothing.
			gatt = mGatt;
			mGatt = null;
			wasConnecting = mIsConnecting;
			wasActive = mIsOpen || mIsConnecting;
			mIsOpen = false;
			mIsConnecting = false;
		}
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
		}
		// The lock is released only while connecting; once open, onServicesFound has already
		// released it.
		if (wasConnecting) releaseLock();
		// -2 is reported once: a second close() finds nothing active.
		if (wasActive) dispatchStateChangedEvent(-2);
	}

	public int read(byte[] buffer, int offset, int count) {
		// Reads arrive only as notifications and are fetched with getReadBuffer, so this always
		// returns 0.
		return 0;
	}

	public int write(byte[] buffer, int offset, int count) {
		// Returns -1 until onServicesFound sets the data characteristic.
		return writeValue(mDataCharacteristic, buffer, offset, count);
	}

	public int writeChannel(int channel, byte[] buffer, int offset, int count) {
		return writeValue(getChannelCharacteristic(channel), buffer, offset, count);
	}

	/**
	 * Turns notifications of a channel on or off (n is the n-th channel characteristic). False
	 * when not open, the channel is absent or the request fails.
	 */
	public boolean SetNotification(int channel, boolean enable) {
		BluetoothGatt gatt = mGatt;
		BluetoothGattCharacteristic characteristic = getChannelCharacteristic(channel);
		// mGatt is read once into a local so a concurrent close() cannot null it between the check
		// and the use.
		if (!mIsOpen || gatt == null || characteristic == null) return false;
		// Both 0 (no descriptor) and 1 (descriptor write pending) count as success.
		return writeNotification(gatt, characteristic, enable) >= 0;
	}

	/**
	 * The pointer shares the read buffer and covers the bytes of the last notification.
	 */
	public void getReadBuffer(BufferPointer pointer) {
		// The contents hold only until the next notification overwrites them; before any
		// notification, buffer is null and count is 0.
		pointer.buffer = mBufferRead;
		pointer.offset = 0;
		pointer.count = mSizeHasRead;
	}

	public void dispatchStateChangedEvent(int state) {
		LogCatHelper.LOGD(TAG, "State " + state + " " + mAddress);
		IStreamStateChangedListener listener = mStateChangedListener;
		if (listener != null) listener.onStreamStateChanged(this, state);
	}

	public void setOnStreamStateChangedListener(IStreamStateChangedListener listener) {
		mStateChangedListener = listener;
	}

	public void setOnStreamReadListener(IStreamReadListener listener) {
		mReadListener = listener;
	}

	/** Runs once per connection, after the Device Information strings have been read. */
	public void setOnDeviceInfoReadListener(Runnable listener) {
		mOnDeviceInfoReadListener = listener;
	}

	public Context getContext() { return mContext; }
	public boolean isOpen() { return mIsOpen; }
	public String getAddress() { return mAddress; }
	public void setAddress(String value) { mAddress = value; }
	public boolean isEnabled() { return mIsEnabled; }
	public void setEnabled(boolean value) { mIsEnabled = value; }
	/** The UUID set of the connected device (0, 1, 2), -1 before one is found. */
	public int getUUIDsId() { return mUUIDsId; }
	public String getDeviceName() { return mDeviceName; }
	public String getModelNumberString() { return mDeviceInfo[0]; }
	public String getSerialNumberString() { return mDeviceInfo[1]; }
	public String getFirmwareRevisionString() { return mDeviceInfo[2]; }
	public String getHardwareRevisionString() { return mDeviceInfo[3]; }
	public String getSoftwareRevisionString() { return mDeviceInfo[4]; }
	public String getManufacturerNameString() { return mDeviceInfo[5]; }

	protected BluetoothAdapter getAdapter() {
		BluetoothManager manager = mContext != null
				? (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE) : null;
		BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
		// Falls back to the default adapter when there is no context or manager.
		return adapter != null ? adapter : BluetoothAdapter.getDefaultAdapter();
	}

	/** Lets the auto-connect managers start the next queued connection. */
	protected void releaseLock() {
		BleAutoConnectManager.unlock();
		BleAutoConnectDIS01.unlock();
	}

	protected BluetoothGattCharacteristic getChannelCharacteristic(int channel) {
		BluetoothGattCharacteristic[] channels = mChannelCharacteristics;
		// A negative or too-large channel gives null, so callers return -1 or false.
		return (channel >= 0 && channel < channels.length) ? channels[channel] : null;
	}

	protected int writeValue(BluetoothGattCharacteristic characteristic, byte[] buffer, int offset, int count) {
		BluetoothGatt gatt = mGatt;
		if (!mIsOpen || gatt == null || characteristic == null) return -1;
		// Copies the slice to send; for example, offset 2 and count 3 send bytes 2 to 4.
		byte[] value = Arrays.copyOfRange(buffer, offset, offset + count);
		// Uses write-without-response when the characteristic supports it, and otherwise a write
		// with response.
		int type = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
				? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
		boolean ok;
		// API 33 added the call that takes the value and type and returns a status code; older
		// platforms set both on the characteristic first.
		if (Build.VERSION.SDK_INT >= 33) {
			ok = gatt.writeCharacteristic(characteristic, value, type) == BluetoothStatusCodes.SUCCESS;
		} else {
			characteristic.setWriteType(type);
			characteristic.setValue(value);
			ok = gatt.writeCharacteristic(characteristic);
		}
		// Success means the stack accepted the request; the write's own completion callback is not
		// handled here.
		return ok ? count : -1;
	}

	/**
	 * @return -1 failed, 0 done (no client config descriptor), 1 descriptor write pending.
	 */
	protected int writeNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
		// Enables delivery locally first; the descriptor write then tells the device.
		if (!gatt.setCharacteristicNotification(characteristic, enable)) return -1;
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
		if (descriptor == null) return 0;
		// Indications are chosen only when the characteristic supports indicate but not notify;
		// with both flags it gets notifications.
		boolean indicate = (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
				| BluetoothGattCharacteristic.PROPERTY_INDICATE)) == BluetoothGattCharacteristic.PROPERTY_INDICATE;
		byte[] value = !enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
				: indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
		boolean ok;
		if (Build.VERSION.SDK_INT >= 33) {
			ok = gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS;
		} else {
			descriptor.setValue(value);
			ok = gatt.writeDescriptor(descriptor);
		}
		// 1 means onDescriptorWrite will follow, and onServicesFound relies on that to start the
		// info chain.
		return ok ? 1 : -1;
	}

	/** Ends the link from a GATT callback and reports -1, unless close() already took the gatt. */
	protected void dropConnection(BluetoothGatt gatt, String reason) {
		boolean wasConnecting;
		synchronized (this) {
			// A gatt that is not live, such as one close() already took, is closed without
			// reporting anything.
			if (gatt != adoptGatt(gatt)) {
				gatt.close();
				return;
			}
			mGatt = null;
			wasConnecting = mIsConnecting;
			mIsOpen = false;
			mIsConnecting = false;
		}
		LogCatHelper.LOGE(TAG, reason + " " + mAddress);
		gatt.disconnect();
		gatt.close();
		// The lock is released only if the attempt never reached open.
		if (wasConnecting) releaseLock();
		dispatchStateChangedEvent(-1);
	}

	protected void onServicesFound(BluetoothGatt gatt) {
		int id = -1;
		BluetoothGattService service = null;
		// Stops at the first set whose service and data characteristic both exist, so set 0 wins
		// when a device has more than one.
		for (int i = 0; i < SERVICE_UUIDS.length && id < 0; i++) {
			service = gatt.getService(SERVICE_UUIDS[i]);
			if (service != null && service.getCharacteristic(DATA_UUIDS[i]) != null) id = i;
		}
		if (id < 0) {
			dropConnection(gatt, "Unknown UUID set");
			return;
		}
		BluetoothGattCharacteristic[] channels = new BluetoothGattCharacteristic[CHANNEL_UUIDS[id].length];
		// A missing channel characteristic stays null in the array, and writes or notification
		// changes on that channel fail.
		for (int k = 0; k < channels.length; k++) channels[k] = service.getCharacteristic(CHANNEL_UUIDS[id][k]);
		boolean wasOpen;
		synchronized (this) {
			// close() may have run during the lookup; then nothing is stored.
			if (gatt != mGatt) return;
			wasOpen = mIsOpen;
			mUUIDsId = id;
			mDataCharacteristic = service.getCharacteristic(DATA_UUIDS[id]);
			mChannelCharacteristics = channels;
			// getName may give null; the value is stored as is.
			mDeviceName = gatt.getDevice().getName();
		}
		// A later discovery (services changed) only refreshes the characteristics.
		if (wasOpen) {
			// Only notifications are re-enabled on the new characteristic; the state is not
			// reported again and the info is not reread.
			writeNotification(gatt, mDataCharacteristic, true);
			return;
		}
		synchronized (this) {
			if (gatt != mGatt) return;
			// Opening before the state 3 event lets the listener write or change notifications at
			// once.
			mIsOpen = true;
			mIsConnecting = false;
		}
		LogCatHelper.LOGD(TAG, "Connected " + mAddress + " UUIDsId=" + id);
		releaseLock();
		dispatchStateChangedEvent(3);
		// Enabled once open: the descriptor write's callback, which may come before this returns,
		// starts the info chain after that one outstanding request; without a pending write it starts here.
		int notify = writeNotification(gatt, mDataCharacteristic, true);
		if (notify < 0) LogCatHelper.LOGE(TAG, "Can't enable notifications " + mAddress);
		// For example, a device without the descriptor gives 0 and the chain starts now; a pending
		// write gives 1 and onDescriptorWrite starts it.
		if (notify != 1) startDeviceInfoRead(gatt);
	}

	protected void startDeviceInfoRead(BluetoothGatt gatt) {
		// Set before the first read so handleRead keeps the chain going and onDescriptorWrite,
		// which needs state 0, cannot start a second chain.
		mInfoState = 1;
		mInfoQueue.clear();
		BluetoothGattService service = gatt.getService(DEVICE_INFO_SERVICE_UUID);
		// Without the Device Information service the queue stays empty, so the chain ends at once
		// and the listener still runs.
		if (service != null) {
			for (UUID uuid : DEVICE_INFO_UUIDS) {
				BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
				if (characteristic != null) mInfoQueue.add(characteristic);
			}
		}
		readNextDeviceInfo(gatt);
	}

	/** Reads the next Device Information characteristic, or ends the chain. */
	protected void readNextDeviceInfo(BluetoothGatt gatt) {
		while (!mInfoQueue.isEmpty()) {
			// poll removes the item; a read the stack refuses moves on to the next, and an
			// accepted read waits for onCharacteristicRead.
			if (gatt.readCharacteristic(mInfoQueue.poll())) return;
		}
		mInfoState = 2;
		LogCatHelper.LOGD(TAG, "Device information read " + mAddress);
		Runnable listener = mOnDeviceInfoReadListener;
		// Runs on whichever thread ended the chain: a GATT callback, or the caller of
		// onServicesFound.
		if (listener != null) listener.run();
	}

	private void handleRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
		if (gatt != mGatt) return;
		// Reads of other characteristics give -1 and store nothing, but they still advance the
		// chain.
		int index = Arrays.asList(DEVICE_INFO_UUIDS).indexOf(characteristic.getUuid());
		if (index >= 0 && status == BluetoothGatt.GATT_SUCCESS && value != null) {
			// A failed read leaves its entry null.
			mDeviceInfo[index] = new String(value, StandardCharsets.UTF_8).trim();
		}
		// Continues only while the chain runs; state 2 ignores stray reads.
		if (mInfoState == 1) readNextDeviceInfo(gatt);
	}

	private void handleChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
		if (gatt != mGatt || value == null) return;
		UUID uuid = characteristic.getUuid();
		// -1: the data characteristic, n >= 0: channel n, -2: neither.
		int channel = -2;
		BluetoothGattCharacteristic data = mDataCharacteristic;
		BluetoothGattCharacteristic[] channels = mChannelCharacteristics;
		if (data != null && uuid.equals(data.getUuid())) channel = -1;
		for (int k = 0; channel < -1 && k < channels.length; k++) {
			if (channels[k] != null && uuid.equals(channels[k].getUuid())) channel = k;
		}
		if (channel < -1) return;
		// Grows to at least 20 bytes; for example, a first 12-byte notification gets a 20-byte
		// buffer, and a later 30-byte one replaces it with 30 bytes.
		if (mBufferRead == null || mBufferRead.length < value.length) mBufferRead = new byte[Math.max(value.length, 20)];
		System.arraycopy(value, 0, mBufferRead, 0, value.length);
		mSizeHasRead = value.length;
		IStreamReadListener listener = mReadListener;
		if (listener == null) return;
		if (channel == -1) listener.onStreamRead(this);
		else listener.onStreamRead(channel, this);
	}

	protected final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Starts discovery only when this gatt is the live one; a successful connect of a
			// stale gatt is ignored.
			if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
				if (gatt == adoptGatt(gatt) && !gatt.discoverServices()) dropConnection(gatt, "discoverServices failed");
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
				dropConnection(gatt, "Disconnected status=" + status);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (gatt != mGatt) return;
			// A failed discovery drops the link; success may also come again later when the
			// device's services change.
			if (status != BluetoothGatt.GATT_SUCCESS) dropConnection(gatt, "Service discovery failed status=" + status);
			else onServicesFound(gatt);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// The status is not checked; a descriptor write after rediscovery does not restart the
			// info chain, since mInfoState is no longer 0.
			if (gatt == mGatt && mIsOpen && mInfoState == 0) startDeviceInfoRead(gatt);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// This overload takes the value from the characteristic; the next one gets it as an
			// argument.
			handleRead(gatt, characteristic, characteristic.getValue(), status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
			handleRead(gatt, characteristic, value, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// As with reads, this overload takes the value from the characteristic.
			handleChanged(gatt, characteristic, characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			handleChanged(gatt, characteristic, value);
		}
	};
}
