/*
 * Ties one named device to a USB or BLE byte stream and to a native plugin handle. Stream state
 * changes become connection states in the native layer, and incoming bytes go into the plugin's
 * input buffer, decoded first when a decoder applies. fromIniFile picks the stream type, the
 * address and the auto-connect flag; the last connected address is kept in SharedPreferences under
 * the device name. setAutoConnect registers or drops the stream with a BLE auto-connect queue, or
 * passes the flag to a USB stream, and disconnect callbacks re-apply it. The inner
 * ControllerListener takes controller-service events and turns buttons, touch and motion into
 * native update calls.
 */
package com.beldetia.hardware;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.RemoteException;

import com.beldetia.io.BufferPointer;
import com.beldetia.io.IStreamDecoder;
import com.beldetia.io.IStreamListener;
import com.beldetia.io.IStreamable;
import com.beldetia.io.IniFile;
import com.beldetia.io.ble.BleAutoConnectDIS01;
import com.beldetia.io.ble.BleAutoConnectManager;
import com.beldetia.io.ble.BleStream;
import com.beldetia.io.decoders.StreamDecoder;
import com.beldetia.io.loTInfo;
import com.beldetia.io.usb.UsbStream;
import com.beldetia.natives.BlobApi;
import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.DeviceVersion;
import com.beldetia.sdk.XDeviceApi;
import com.beldetia.sdk.XDeviceConstants;
import com.beldetia.utils.StringUtil;
import com.beldetia.vr.vrcore.controller.api.ControllerAccelEvent;
import com.beldetia.vr.vrcore.controller.api.ControllerBatteryEvent;
import com.beldetia.vr.vrcore.controller.api.ControllerButtonEvent;
import com.beldetia.vr.vrcore.controller.api.ControllerEventPacket;
import com.beldetia.vr.vrcore.controller.api.ControllerEventPacket2;
import com.beldetia.vr.vrcore.controller.api.ControllerGyroEvent;
import com.beldetia.vr.vrcore.controller.api.ControllerListenerOptions;
import com.beldetia.vr.vrcore.controller.api.ControllerOrientationEvent;
import com.beldetia.vr.vrcore.controller.api.ControllerPositionEvent;
import com.beldetia.vr.vrcore.controller.api.ControllerStates;
import com.beldetia.vr.vrcore.controller.api.ControllerTouchEvent;
import com.beldetia.vr.vrcore.controller.api.IControllerListener;

/**
 * <br>Description : 连接实体类
 */
public class DeviceConnection implements IStreamListener {

    static {
        // Loads the native library that backs the static native methods below; none of them can be
        // called before this block runs.
        System.loadLibrary("xdevice");
    }

    private final static String TAG = DeviceConnection.class.getSimpleName();

    /**
     * Key for the ini section, the SharedPreferences entry, the auto-connect order and the
     * name-based checks in onConnectionStateChanged.
     */
    public String name;
    protected Context mContext;
    /**
     * Wanted auto-connect flag; it only takes effect through setAutoConnect, which registers or
     * drops the stream.
     */
    public boolean autoConnect;
    /**
     * In host mode the ControllerListener collects positions for several controller ids into one
     * tracking result instead of updating this plugin per event; the constructor sets it false.
     */
    public boolean isHost;

    /**
     * Id this connection has at the controller service, -1 when unassigned; incoming controller
     * ids are matched against it, and it picks the button mapping row.
     */
    public int serviceHandle;
    /**
     * Native plugin handle, -1 when unassigned; onStreamRead forwards bytes only when it is zero
     * or more.
     */
    public int pluginHandle;
    public IStreamable stream;
    /**
     * Built lazily in onStreamRead for the current stream and recycled whenever setStream swaps in
     * a different stream.
     */
    public IStreamDecoder decoder;

    /**
     * Built lazily by getControllerListener; once it exists, parseMessage sends device operations
     * and unknown messages to the controller service.
     */
    protected IControllerListener mControllerListener = null;

    protected ControllerListenerOptions mControllerListenerOptions;

    protected Runnable mOnDeviceStateChanged;

    protected DeviceManager mManager;

    /**
     * Index is the button number minus one and the value is the bit set in mButtons: button 1
     * gives 0x40, button 3 gives 0x20, and button 4 maps to 0, so it changes no bit.
     */
    protected static int[] sDefaultButtonMapping = new int[]{0x40, 0x10, 0x20, 0, 0x100, 0x200};
    /**
     * Pass-through mapping: button n sets bit 1 << (n - 1), so button 3 sets 0x04.
     */
    protected static int[] sPassbyButtonMapping = new int[]{0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80};
    /**
     * Indexed by controller id: ids 0 and 1 use the default mapping, ids 2 and 3 the pass-through
     * one; only ids 0 to 3 have a row.
     */
    protected static int[][] sButtonMappings = new int[][]{sDefaultButtonMapping, sDefaultButtonMapping, sPassbyButtonMapping, sPassbyButtonMapping};

    /**
     * Both handles start unassigned and no stream is attached; a stream comes later through
     * setStream or fromIniFile.
     */
    public DeviceConnection(Context context, DeviceManager manager, String name) {
        mContext = context;
        mManager = manager;
        this.name = name;
        this.resetHandles();
        this.isHost = false;
    }

    public void resetHandles() {
        serviceHandle = -1;
        pluginHandle = -1;
    }

    /**
     * True only when the id matches serviceHandle and a plugin handle is assigned. For example,
     * with serviceHandle 1 and pluginHandle 5, id 1 passes and id 0 logs an error and fails; with
     * pluginHandle -1, every id fails without a log.
     */
    public boolean checkServiceHandle(int handle) {
        if (handle != this.serviceHandle) {
            LogCatHelper.LOGE(TAG, "handle!=this.serviceHandle");
            return false;
        }
        return this.pluginHandle >= 0;
    }

    public IStreamable getStream() {
        return stream;
    }

    /**
     * 传递IStreamable的实例，如果传null则尝试关闭原有的实例
     *
     * @param stream
     */
    public void setStream(IStreamable stream) {
        // Detaching: auto-connect is cleared around the close so the close does not queue a
        // reconnect. State -2 is reported first, which marks the plugin disconnected and drops any
        // BLE request while the flag is false. The listeners are removed before close() so its
        // callbacks do not reach this object, and the saved flag is then stored again while the
        // stream is null.
        if (stream == null) {
            if (this.stream != null) {
                boolean shouldAuto = this.autoConnect;
                setAutoConnect(false);
                this.onStreamStateChanged(this.stream, -2);
                this.stream.setOnStreamStateChangedListener(null);
                this.stream.setOnStreamReadListener(null);
                if (this.stream.isOpen()) {
                    this.stream.close();
                }
                this.stream = null;
                setAutoConnect(shouldAuto);
            }
        } else if (stream != this.stream) {
            // Setting the same stream again does nothing; a new stream drops the old decoder, and
            // onStreamRead obtains one for the new stream on the next read.
            this.stream = stream;
            if (this.decoder != null) {
                this.decoder.recycle();
                this.decoder = null;
            }
            this.stream.setOnStreamStateChangedListener(this);
            this.stream.setOnStreamReadListener(this);

            if (this.stream instanceof BleStream) {
                ((BleStream) this.stream).setOnDeviceInfoReadListener(new Runnable() {
                    @Override
                    public void run() {
                        if (XDeviceApi.sDeviceVersion == DeviceVersion.DEVELOPMENT_KIT_4_DIS01) {
                            parseMessage(XDeviceConstants.kMessage_UpdateDisplayStrings, 0, 0);
                        }
                    }
                });
            }

            // cache states.
            if (stream.isOpen()) {
                // The listener was attached after the stream opened, so state 3 is replayed here
                // to mark the plugin connected and save the address.
                this.onStreamStateChanged(this.stream, 3);
            }

            // refresh autoConnect
            setAutoConnect(this.autoConnect);
        }
    }

    /**
     * 根据流类型名（USB/BLE）创建实例
     */
    public static IStreamable createStreamFromString(Context context, String name) {
        // Matching ignores case; any other name, including the ini default "None", gives null, and
        // so does "BLE" on CONSUMER_VERSION_1.
        IStreamable stream = null;
        switch (name.toUpperCase()) {
            case "USB":
                stream = UsbStream.newInstance(context);
                break;
            case "BLE":
                if (XDeviceApi.sDeviceVersion != DeviceVersion.CONSUMER_VERSION_1)
                    stream = BleStream.newInstance(context);
                break;
        }
        return stream;
    }

    protected void onPause() {
        LogCatHelper.LOGD(TAG, "onPause");
    }

    protected void onResume() {
        // Resuming with a closed BLE stream forces auto-connect on, whatever the flag was before;
        // USB streams are left alone.
        LogCatHelper.LOGD(TAG, "onResume");
        if (null != stream && !stream.isOpen() && stream instanceof BleStream) {
            autoConnect = true;
            setAutoConnect(true);
        }
    }

    /**
     * Closes the stream with autoConnect cleared around close(), so the resulting state callback
     * does not requeue a connect.
     */
    public void closeStream() {
        // Needs a stream to be attached; the flag is written directly and setAutoConnect is not
        // called, so no connect request is added or removed here.
        boolean shouldAuto = this.autoConnect;
        this.autoConnect = false;
        this.stream.close();
        this.autoConnect = shouldAuto;
    }

    /**
     * With no stream only the flag is stored. BLE streams go to the DIS01 queue on that device
     * version and to the general queue otherwise, each keyed by the stream and an order parsed
     * from the name. USB streams receive the flag directly.
     */
    public void setAutoConnect(boolean autoConnect) {
        LogCatHelper.LOGD(TAG, "setAutoConnect " + "isScreenOn:" + XDeviceApi.isScreenOn);
        this.autoConnect = autoConnect;

        if (this.stream != null) {
            if (this.stream instanceof BleStream) {
                if (this.autoConnect) {

                    if (XDeviceApi.sDeviceVersion == DeviceVersion.DEVELOPMENT_KIT_4_DIS01) {
                        // A "MI 6" phone with its screen off adds no DIS01 request, but the flag
                        // stays true, so a later call such as onResume or a disconnect callback
                        // can add it.
                        if (Build.MODEL.equals("MI 6") && !XDeviceApi.isScreenOn) {
                            LogCatHelper.LOGD(TAG, "MI 6 isScreen off");
                        } else {
                            BleAutoConnectDIS01.addRequest((BleStream) this.stream, BleAutoConnectDIS01.parseConnectOrder(name));
                        }
                    } else {
                        BleAutoConnectManager.addRequest((BleStream) this.stream, BleAutoConnectManager.parseConnectOrder(name));
                    }


                } else {
                    if (XDeviceApi.sDeviceVersion == DeviceVersion.DEVELOPMENT_KIT_4_DIS01)
                        BleAutoConnectDIS01.removeRequest((BleStream) this.stream, BleAutoConnectDIS01.parseConnectOrder(name));
                    else
                        BleAutoConnectManager.removeRequest((BleStream) this.stream, BleAutoConnectManager.parseConnectOrder(name));
                }
            } else if (this.stream instanceof UsbStream) {
                UsbStream usbStream = (UsbStream) this.stream;
                usbStream.setAutoConnect(autoConnect);
            }
        }

    }

    public void fromIniFile(IniFile iniFile) {
        // 优先关闭原先连接 然后重新加载
        boolean shouldAuto = this.autoConnect;
        this.setAutoConnect(false);
        this.setStream(null);

        String streamTypeName = iniFile.getItem(this.name, "StreamType", "None");
        // setStream re-applies the flag, which is false at this point, so no connect is queued
        // before the address is set.
        this.setStream(createStreamFromString(this.mContext, streamTypeName));
        if (this.stream != null) {
            this.stream.setEnabled(false);
            // Address order: the ini "Address" item, then the address saved on the last connect,
            // otherwise none is set.
            String address = iniFile.getItem(this.name, "Address", "");

            if (StringUtil.isNullOrEmpty(address)) {
                // ini 中没有地址时使用上次连接保存的地址
                SharedPreferences sharedPreferences = mContext.getSharedPreferences("XDevice", Context.MODE_PRIVATE);
                address = sharedPreferences.getString(this.name, "");
            }

            if (!StringUtil.isNullOrEmpty(address)) {
                this.stream.setAddress(address);
            }
        }
        // Only the value "1" turns auto-connect on. A missing key falls back to the earlier flag;
        // for example, an earlier true gives the default "1", so it stays true.
        setAutoConnect(iniFile.getItem(this.name, "AutoConnect", shouldAuto ? "1" : "0").equals("1"));
    }

    /**
     * 设置设备状态变化时的回调
     */
    public void setOnDeviceStateChangedListener(Runnable onDeviceStateChanged) {
        mOnDeviceStateChanged = onDeviceStateChanged;
    }

    /**
     * Stream states: -2 (used by setStream on detach) and -1 mean disconnected, 1 and 2 mean
     * scanning, 3 means connected, and other values are only logged and dispatched. The native
     * connection field is updated first, then the version-specific notice below.
     */
    @Override
    public void onStreamStateChanged(IStreamable stream, int newState) {

        switch (newState) {
            case -2:
            case -1:
                XDeviceApi.setInt(this.pluginHandle, XDeviceConstants.kField_ConnectionStateInt, XDeviceConstants.kConnectionState_Disconnected);

                if (this.stream instanceof UsbStream) {
                    // A USB disconnect sends command 1 with parameter 0 to the native blob layer.
                    BlobApi.sendMsg(1, 0);
                    LogCatHelper.LOGI(TAG, "sendMsg cmd=1 param=" + 0);
                }

                // After a detach the flag is false here, so any BLE request is removed; after a
                // plain -1 with the flag set, a connect is queued again.
                this.setAutoConnect(this.autoConnect);
                break;
            case 1:
                XDeviceApi.setInt(this.pluginHandle, XDeviceConstants.kField_ConnectionStateInt, XDeviceConstants.kConnectionState_Scanning);
                break;
            case 2:
                XDeviceApi.setInt(this.pluginHandle, XDeviceConstants.kField_ConnectionStateInt, XDeviceConstants.kConnectionState_Scanning);
                break;
            case 3:
                XDeviceApi.setInt(this.pluginHandle, XDeviceConstants.kField_ConnectionStateInt, XDeviceConstants.kConnectionState_Connected);

                // Saves the connected address under the device name; fromIniFile reads it when the
                // ini has no address. commit() writes synchronously.
                SharedPreferences sharedPreferences = mContext.getSharedPreferences("XDevice", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(this.name, this.stream.getAddress());
                editor.commit();

                if (this.stream instanceof BleStream) {

                    if (XDeviceApi.sDeviceVersion == DeviceVersion.DEVELOPMENT_KIT_4_DIS01) {
                        // On DIS01 the connected stream is stored as the preferred one for its
                        // order, and its pending request is removed because it is now connected.
                        BleAutoConnectDIS01.setPreferences((BleStream) this.stream, BleAutoConnectDIS01.parseConnectOrder(this.name));
                        BleAutoConnectDIS01.removeRequest((BleStream) this.stream, BleAutoConnectDIS01.parseConnectOrder(this.name));
                    } else {
                        BleAutoConnectManager.removeRequest((BleStream) this.stream, BleAutoConnectManager.parseConnectOrder(this.name));
                    }

                } else if (this.stream instanceof UsbStream) {
                    UsbStream usbStream = (UsbStream) this.stream;

                    // A USB connect sends command 0 with the device's product id.
                    BlobApi.sendMsg(0, usbStream.getProductId());
                    LogCatHelper.LOGI(TAG, "sendMsg cmd=0 param=" + usbStream.getProductId());
                }

                break;
            default:
                break;
        }

        LogCatHelper.LOGD(TAG, "onStreamStateChanged : " + newState);

        if (XDeviceApi.sDeviceVersion == DeviceVersion.CONSUMER_VERSION_1) {
            // On CONSUMER_VERSION_1, any state other than 3 on this connection marks every managed
            // device disconnected and not tracked and dispatches that for each.
            if (newState != 3 && XDeviceApi.sDeviceManager != null) {
                DeviceConnection[] mDevices = XDeviceApi.sDeviceManager.getDevices();
                for (DeviceConnection device : mDevices) {
                    XDeviceApi.setInt(device.pluginHandle, XDeviceConstants.kField_ConnectionStateInt, XDeviceConstants.kConnectionState_Disconnected);
                    XDeviceApi.setInt(device.pluginHandle, XDeviceConstants.kField_TrackingResultInt, XDeviceConstants.kTrackingResult_NotTracked);
                    XDeviceApi.dispatchConnectionStateEvent(device.pluginHandle, XDeviceConstants.kConnectionState_Disconnected);
                }
            }
        } else if (XDeviceApi.sDeviceVersion == DeviceVersion.DEVELOPMENT_KIT_4_DIS01
                || XDeviceApi.sDeviceVersion == DeviceVersion.XIM_RD06) {
            // DIS01 and RD06 report only connected or disconnected for this handle; other versions
            // run the state callback instead.
            if (newState != 3) {
                XDeviceApi.dispatchConnectionStateEvent(this.pluginHandle, XDeviceConstants.kConnectionState_Disconnected);
            } else
                XDeviceApi.dispatchConnectionStateEvent(this.pluginHandle, XDeviceConstants.kConnectionState_Connected);
        } else {
            if (this.mOnDeviceStateChanged != null)
                this.mOnDeviceStateChanged.run();
        }

    }

    /**
     * Runs the state callback and dispatches the state by name. Then, on CONSUMER_VERSION_1
     * connect, it reads the hardware serial from the plugin and records it under an accessory key
     * chosen by the first name substring that matches.
     */
    public void onConnectionStateChanged(int newState) {
        if (this.mOnDeviceStateChanged != null)
            this.mOnDeviceStateChanged.run();
        XDeviceApi.dispatchDeviceState(this.name, newState);

        if (XDeviceApi.sDeviceVersion == DeviceVersion.CONSUMER_VERSION_1 && newState == XDeviceConstants.kConnectionState_Connected) {
            String serialNumberString;
            if (this.name.contains("XHawk-0")) {
                serialNumberString = XDeviceApi.getString(this.pluginHandle, XDeviceConstants.kField_HardwareSNObject, null);
                if (serialNumberString != null) {
                    // A serial that isConSpeCharacters flags is recorded as "unknown"; the checks
                    // below for the other names follow the same rule.
                    if (StringUtil.isConSpeCharacters(serialNumberString))
                        loTInfo.getInstance().setInfo("Accessory_com.beldetia.xdevice_Dongle", "unknown");
                    else
                        loTInfo.getInstance().setInfo("Accessory_com.beldetia.xdevice_Dongle", serialNumberString);

                    // Only the "XHawk-0" device starts log capture, to a file named after the raw
                    // serial.
                    LogCatHelper.setContext(mContext, null);
                    LogCatHelper.setFileName(serialNumberString);
                    LogCatHelper.getInstance().start();
                }

            } else if (this.name.contains("VRDevice")) {
                serialNumberString = XDeviceApi.getString(this.pluginHandle, XDeviceConstants.kField_HardwareSNObject, null);
                if (serialNumberString != null) {
                    if (StringUtil.isConSpeCharacters(serialNumberString))
                        loTInfo.getInstance().setInfo("Accessory_com.beldetia.xdevice_Camera", "unknown");
                    else
                        loTInfo.getInstance().setInfo("Accessory_com.beldetia.xdevice_Camera", serialNumberString);
                }
            } else if (this.name.contains("XCobra-0")) {
                serialNumberString = XDeviceApi.getString(this.pluginHandle, XDeviceConstants.kField_HardwareSNObject, null);
                if (serialNumberString != null) {
                    if (StringUtil.isConSpeCharacters(serialNumberString))
                        loTInfo.getInstance().setInfo("Accessory_com.beldetia.xdevice_Controller0", "unknown");
                    else
                        loTInfo.getInstance().setInfo("Accessory_com.beldetia.xdevice_Controller0", serialNumberString);
                }
            } else if (this.name.contains("XCobra-1")) {
                serialNumberString = XDeviceApi.getString(this.pluginHandle, XDeviceConstants.kField_HardwareSNObject, null);
                if (serialNumberString != null) {
                    if (StringUtil.isConSpeCharacters(serialNumberString))
                        loTInfo.getInstance().setInfo("Accessory_com.beldetia.xdevice_Controller1", "unknown");
                    else
                        loTInfo.getInstance().setInfo("Accessory_com.beldetia.xdevice_Controller1", serialNumberString);
                }
            }
        }

    }

    @Override
    public void onStreamRead(IStreamable stream) {
        // A decoder is used unless this is a DIS01 or RD06 device on BLE; in that case the raw
        // read buffer is forwarded as it is.
        if (!(XDeviceApi.sDeviceVersion == DeviceVersion.DEVELOPMENT_KIT_4_DIS01
                || XDeviceApi.sDeviceVersion == DeviceVersion.XIM_RD06)
                || !(stream instanceof BleStream)) {

            if (this.decoder == null) {
                this.decoder = StreamDecoder.obtain(stream);
            }
        }

        BufferPointer bp = new BufferPointer();
        try {
            if (this.decoder == null) {
                stream.getReadBuffer(bp);
            } else {
                // A false result from decodeStream means no complete decoded buffer is ready, so
                // nothing is forwarded for this read.
                if (this.decoder.setDecodeArgs(-1, this.pluginHandle).decodeStream(stream)) {
                    this.decoder.getDecodedBuffer(bp);
                } else {
                    return;
                }
            }
            if (this.pluginHandle >= 0) {
                XDeviceApi.updateInputBuffer(this.pluginHandle, bp.buffer, bp.offset, bp.count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The listener is built once, with the serviceHandle of that moment; later changes to the
     * handle do not change its button mapping.
     */
    public IControllerListener getControllerListener() {
        if (this.mControllerListener == null) {
            this.mControllerListener = new ControllerListener(this.serviceHandle);
        }
        return this.mControllerListener;
    }

    /**
     * Returns 0 when the message is handled here, the controller service's reply when it is
     * forwarded, and -1 for unhandled messages, non-BLE streams in the BLE cases, or failed
     * forwarding.
     */
    public int parseMessage(int msg, int wParam, int lParam) {
        int result = 0;
        switch (msg) {
            // Copies the BLE device-information strings into the plugin fields when the stream is
            // open; it returns 0 even when nothing was copied.
            case XDeviceConstants.kMessage_UpdateDisplayStrings:
                if (!(this.stream instanceof BleStream)) {
                    break;
                }

                BleStream ble = (BleStream) this.stream;

                if (ble != null && ble.isOpen()) {
                    XDeviceApi.setString(this.pluginHandle, XDeviceConstants.kField_AddressObject, ble.getAddress());
                    XDeviceApi.setString(this.pluginHandle, XDeviceConstants.kField_DisplayNameObject, ble.getDeviceName());
                    XDeviceApi.setString(this.pluginHandle, XDeviceConstants.kField_ModelNameObject, ble.getModelNumberString());
                    XDeviceApi.setString(this.pluginHandle, XDeviceConstants.kField_SerialNumberObject, ble.getSerialNumberString());
                    XDeviceApi.setString(this.pluginHandle, XDeviceConstants.kField_FirmwareRevisionObject, ble.getFirmwareRevisionString());
                    XDeviceApi.setString(this.pluginHandle, XDeviceConstants.kField_HardwareRevisionObject, ble.getHardwareRevisionString());
                    XDeviceApi.setString(this.pluginHandle, XDeviceConstants.kField_SoftwareRevisionObject, ble.getSoftwareRevisionString());
                    XDeviceApi.setString(this.pluginHandle, XDeviceConstants.kField_ManufacturerNameObject, ble.getManufacturerNameString());
                }
                return result;
            case XDeviceConstants.kMessage_DeviceOperation:
                // Without a controller listener, wParam 1 opens the stream and 0 closes it,
                // without requeuing a connect. With a listener, the message goes to the
                // controller service.
                if (this.mControllerListener == null) {
                    if (this.stream == null)
                        break;
                    switch (wParam) {
                        case XDeviceConstants.kDeviceOperation_Open:
                            if (!this.stream.isOpen())
                                this.stream.open();
                            break;
                        case XDeviceConstants.kDeviceOperation_Close:
                            closeStream();
                            break;
                        default:
                            break;
                    }
                    return result;
                } else {
                    // If the service call throws, the stack trace is printed and the method
                    // returns -1.
                    try {
                        return this.mManager.getControllerService().sendMessage(this.serviceHandle, msg, wParam, lParam);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;
            case XDeviceConstants.kMessage_SetChannel:
                // Channels exist only on BLE streams; any other stream leaves the message unhandled.
                if (!(this.stream instanceof BleStream)) {
                    break;
                }
                BleStream bleStream = (BleStream) this.stream;
                int errState;
                // Only channel 0 is handled. A negative lParam turns its notification off and
                // reports 2 on success or -2 on failure through the user callback; any other
                // lParam turns it on with no callback. This case always returns -1.
                switch (wParam) {
                    case 0:
                        if (lParam < 0) {
                            if (bleStream.SetNotification(wParam, false)) {

                                errState = 2;

                            } else {
                                errState = -2;
                            }

                            XDeviceApi.onUserCallback(this.name, 0, errState);

                        } else {
                            bleStream.SetNotification(wParam, true);
                        }
                        break;
                }
                break;
            default:
                if (this.mControllerListener != null) {
                    try {
                        return this.mManager.getControllerService().sendMessage(this.serviceHandle, msg, wParam, lParam);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
        return -1;
    }

    @Override
    public void onStreamRead(int channelIndex, IStreamable stream) {
        // Only channel 0 is handled, and its first byte picks the packet kind; other kinds are
        // dropped.
        if (channelIndex == 0) {
            BufferPointer bp = new BufferPointer();
            stream.getReadBuffer(bp);

            switch (bp.buffer[bp.offset + 0]) {
                case 0:
                    // Kind 0 is forwarded only while the plugin's IMU calibration update flag is
                    // set, and the callback then receives 1.
                    if (XDeviceApi.getBool(this.pluginHandle, XDeviceConstants.kField_IMUCalibrationUpdateBool, false)) {
                        XDeviceApi.updateChannelInputBuffer(this.pluginHandle, 0, bp.buffer, bp.offset, bp.count);
                        XDeviceApi.onUserCallback(this.name, channelIndex, 1);
                    }
                    break;
                case 1:
                    XDeviceApi.updateChannelInputBuffer(this.pluginHandle, 0, bp.buffer, bp.offset, bp.count);
                    // Kind 1 is always forwarded, and its second byte is the callback value; for
                    // example, bytes [1, 5, ...] give onUserCallback(name, 0, 5).
                    XDeviceApi.onUserCallback(this.name, 0, bp.buffer[bp.offset + 1]);
                    break;
            }
        }
    }

    /**
     * The native update entry points are static and take the plugin handle; in non-host mode
     * ControllerListener calls the state update last in each packet, after buttons.
     */
    public static native int internalUpdateControllerState(int pluginHandle);

    public static native int internalUpdateControllerButtons(int pluginHandle, int buttons);

    public static native int internalUpdateControllerTouchpad(int pluginHandle, int touchId, boolean isDown, float x, float y);

    public static native int internalUpdateControllerPosition(int pluginHandle, float x, float y, float z);

    public static native int internalUpdateControllerRotation(int pluginHandle, float x, float y, float z, float w);

    public static native int internalUpdateControllerAccelerometer(int pluginHandle, float x, float y, float z);

    public static native int internalUpdateControllerGyroscope(int pluginHandle, float x, float y, float z);

    public static native int internalUpdateAutoRecenter(int pluginHandle, boolean enabled, float yaw);

    /**
     * vec3s holds three floats per id slot; ControllerListener passes count 3 with its eight-slot
     * id and data arrays.
     */
    public static native int internalUpdateTrackingResult(int pluginHandle, int count, int[] controllerIds, float[] vec3s);

    /**
     * Binder stub that receives controller-service callbacks. Non-host events pass
     * checkServiceHandle before they touch the plugin. mButtons gathers a bitmask across events
     * and is pushed once per onControllerEventPacket2.
     */
    public class ControllerListener extends IControllerListener.Stub {
        protected int[] mButtonMapping = null;
        protected int mButtons;
        /**
         * Host-mode slots for controller ids 0 to 7: an id, or -1 for an empty slot, plus x, y, z
         * at index id * 3.
         */
        protected int[] mHostIds = null;
        protected float[] mHostDatas = null;

        public ControllerListener(int controllerId) {
            // The row comes from sButtonMappings by controller id; host mode also sets the
            // plugin's position scale to 1.
            mButtonMapping = DeviceConnection.sButtonMappings[controllerId];
            if (mButtonMapping == null)
                mButtonMapping = DeviceConnection.sDefaultButtonMapping;
            if (DeviceConnection.this.isHost)
                XDeviceApi.setFloat(DeviceConnection.this.pluginHandle, XDeviceConstants.kField_PositionScaleFloat, 1.f);
        }

        @Override
        public int getApiVersion() throws RemoteException {
            // Returns -1 as the API version.
            return -1;
        }

        @Override
        public ControllerListenerOptions getOptions() throws RemoteException {
            // Options are built once on the outer connection with gestures, gyro, accel,
            // orientation and touch on, and later listeners reuse them.
            if (DeviceConnection.this.mControllerListenerOptions == null) {
                DeviceConnection.this.mControllerListenerOptions = new ControllerListenerOptions();
                DeviceConnection.this.mControllerListenerOptions.enableGestures =
                        DeviceConnection.this.mControllerListenerOptions.enableGyro =
                                DeviceConnection.this.mControllerListenerOptions.enableAccel =
                                        DeviceConnection.this.mControllerListenerOptions.enableOrientation =
                                                DeviceConnection.this.mControllerListenerOptions.enableTouch = true;
            }
            return DeviceConnection.this.mControllerListenerOptions;
        }

        @Override
        public void onControllerStateChanged(int controllerId, int controllerState) throws RemoteException {
            // The service's state value is written straight into the connection field; any state
            // other than CONNECTED also resets the native input state so stale input does not
            // remain.
            if (checkServiceHandle(controllerId)) {
                XDeviceApi.setInt(pluginHandle, XDeviceConstants.kField_ConnectionStateInt, controllerState);
                if (controllerState != ControllerStates.CONNECTED)
                    XDeviceApi.resetInputState(pluginHandle);
            }
        }

        public void deprecatedOnControllerBatteryEvent(ControllerBatteryEvent event) throws RemoteException {
            if (checkServiceHandle(event.controllerId)) {
                XDeviceApi.setInt(pluginHandle, XDeviceConstants.kField_BatteryLevelInt, event.batteryLevelBucket);
            }
        }

        @Override
        public void onControllerRecentered(ControllerOrientationEvent event) throws RemoteException {
            if (checkServiceHandle(event.controllerId))
                XDeviceApi.sendMessage(pluginHandle, XDeviceConstants.kMessage_RecenterSensor, 0, 0);
        }

        @Override
        public void deprecatedOnControllerTouchEvent(ControllerTouchEvent event) throws RemoteException {
            // Actions 1 and 2 count as finger down. For a fingerId of zero or more, bit 16
            // (0x10000) of mButtons follows the touch; for example, action 1 on finger 0 sets
            // 0x10000. A negative fingerId updates the touchpad only.
            if (checkServiceHandle(event.controllerId)) {
                DeviceConnection.internalUpdateControllerTouchpad(pluginHandle, event.fingerId,
                        event.action == 1 || event.action == 2,
                        event.x, event.y);
                if (event.fingerId >= 0) {
                    if (event.action == 1 || event.action == 2) {
                        mButtons |= 1 << 16;
                    } else {
                        mButtons &= ~(1 << 16);
                    }
                }
            }
        }

        @Override
        public void deprecatedOnControllerButtonEvent(ControllerButtonEvent event) throws RemoteException {
            // Button numbers start at 1. On controller 0, button 3 down sets 0x20 and button 3 up
            // clears it. Numbers outside the mapping throw, and onControllerEventPacket2 catches
            // that.
            if (checkServiceHandle(event.controllerId)) {
                if (event.down) {
                    mButtons |= mButtonMapping[event.button - 1];
                } else {
                    mButtons &= ~mButtonMapping[event.button - 1];
                }
            }
        }

        @Override
        public boolean deprecatedOnControllerButtonEventV1(ControllerButtonEvent event) throws RemoteException {
            // Returns false for the V1 button event.
            return false;
        }

        public void deprecatedOnControllerPositionEvent(ControllerPositionEvent item) throws RemoteException {
            // Host mode stores the position in the slot for its controller id; a zero point marks
            // the slot empty but its x, y, z are still stored.
            if (DeviceConnection.this.isHost) {
                if (mHostIds == null) {
                    mHostIds = new int[8];
                    for (int i = mHostIds.length - 1; i >= 0; --i)
                        mHostIds[i] = -1;
                }
                if (mHostDatas == null)
                    mHostDatas = new float[3 * 8];
                mHostIds[item.controllerId] = item.isZeroPoint() ? -1 : item.controllerId;
                mHostDatas[item.controllerId * 3 + 0] = item.x;
                mHostDatas[item.controllerId * 3 + 1] = item.y;
                mHostDatas[item.controllerId * 3 + 2] = item.z;
            } else if (checkServiceHandle(item.controllerId)) {
                DeviceConnection.internalUpdateControllerPosition(pluginHandle, item.x, item.y, item.z);
            }
        }

        @Override
        public void deprecatedOnControllerOrientationEvent(ControllerOrientationEvent item) throws RemoteException {
            // Host mode uses orientation only from controller 2 and sends no rotation; in non-host
            // mode the matched controller's quaternion goes to the plugin.
            if (DeviceConnection.this.isHost) {
                // 主机模式下 2 号控制器的 qy 用作自动回正的开关与参数
                if (item.controllerId == 2)
                    DeviceConnection.internalUpdateAutoRecenter(pluginHandle, item.qy > 0, item.qy);
            } else if (checkServiceHandle(item.controllerId))
                DeviceConnection.internalUpdateControllerRotation(pluginHandle, item.qx, item.qy, item.qz, item.qw);
        }

        @Override
        public void deprecatedOnControllerAccelEvent(ControllerAccelEvent item) throws RemoteException {
            // Non-host accelerometer samples for the matched controller go straight to the native
            // update.
            if (checkServiceHandle(item.controllerId))
                DeviceConnection.internalUpdateControllerAccelerometer(pluginHandle, item.x, item.y, item.z);
        }

        @Override
        public void deprecatedOnControllerGyroEvent(ControllerGyroEvent item) throws RemoteException {
            // Non-host gyroscope samples for the matched controller go straight to the native
            // update.
            if (checkServiceHandle(item.controllerId))
                DeviceConnection.internalUpdateControllerGyroscope(pluginHandle, item.x, item.y, item.z);
        }

        @Override
        public void onControllerEventPacket(ControllerEventPacket packet) throws RemoteException {
        }

        @Override
        public void onControllerEventPacket2(ControllerEventPacket2 packet) throws RemoteException {
            if (packet != null) {
                try {
                    // Host mode applies every position and orientation, pushes a tracking result
                    // only if the packet had positions, and then clears all ids so the next result
                    // holds only what that packet reports.
                    if (DeviceConnection.this.isHost) {
                        for (int i = 0, imax = packet.getPositionEventCount(); i < imax; i++)
                            deprecatedOnControllerPositionEvent(packet.getPositionEvent(i));
                        for (int i = 0, imax = packet.getOrientationEventCount(); i < imax; i++)
                            deprecatedOnControllerOrientationEvent(packet.getOrientationEvent(i));
                        if (mHostIds != null && mHostDatas != null) {

                            if (packet.getPositionEventCount() > 0) {
                                DeviceConnection.internalUpdateTrackingResult(pluginHandle, 3, mHostIds, mHostDatas);
                            }

                            for (int i = mHostIds.length - 1; i >= 0; --i)
                                mHostIds[i] = -1;
                        }
                    } else {
                        // Non-host mode applies the battery event and every touch and button event
                        // in order, so the button bitmask sees each press and release.
                        if (packet.hasBatteryEvent())
                            deprecatedOnControllerBatteryEvent(packet.getBatteryEvent());
                        for (int i = 0, imax = packet.getTouchEventCount(); i < imax; i++)
                            deprecatedOnControllerTouchEvent(packet.getTouchEvent(i));
                        for (int i = 0, imax = packet.getButtonEventCount(); i < imax; i++)
                            deprecatedOnControllerButtonEvent(packet.getButtonEvent(i));
                        // Only the last sample of each motion kind is applied: with 4 accel events
                        // the loop runs for index 3 only, and with 0 events it starts and ends at
                        // 0, so nothing is applied.
                        for (int i = packet.getAccelEventCount() > 0 ? packet.getAccelEventCount() - 1 : 0, imax = packet.getAccelEventCount(); i < imax; i++)
                            deprecatedOnControllerAccelEvent(packet.getAccelEvent(i));
                        for (int i = packet.getGyroEventCount() > 0 ? packet.getGyroEventCount() - 1 : 0, imax = packet.getGyroEventCount(); i < imax; i++)
                            deprecatedOnControllerGyroEvent(packet.getGyroEvent(i));
                        for (int i = packet.getPositionEventCount() > 0 ? packet.getPositionEventCount() - 1 : 0, imax = packet.getPositionEventCount(); i < imax; i++)
                            deprecatedOnControllerPositionEvent(packet.getPositionEvent(i));
                        for (int i = packet.getOrientationEventCount() > 0 ? packet.getOrientationEventCount() - 1 : 0, imax = packet.getOrientationEventCount(); i < imax; i++) {
                            deprecatedOnControllerOrientationEvent(packet.getOrientationEvent(i));
                        }
                        // The bitmask and the state update are sent together under this listener's
                        // monitor, after all of the packet's events have been applied.
                        synchronized (this) {
                            DeviceConnection.internalUpdateControllerButtons(pluginHandle, mButtons);
                            DeviceConnection.internalUpdateControllerState(pluginHandle);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
