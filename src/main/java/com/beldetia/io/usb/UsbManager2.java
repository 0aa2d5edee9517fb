package com.beldetia.io.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.XDeviceApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 UsbManager
 Summary:
 This is an Usb device manager.
 It's designed to get the USB hotplug event;
 */
public class UsbManager2 {
  static final String TAG = "UsbManager2";
  public static UsbManager2 main;
  /**
   * Creates the shared instance once; later calls keep the first context and are ignored until
   * exit() clears it.
   */
  public static void init (Context context) {
    if (main == null) {
      main = new UsbManager2(context);
    }
  }
  /**
   * Closes and drops the shared instance so a later init() builds a fresh one and registers the
   * receiver again.
   */
  public static void exit () {
    if (main != null) {
      main.close();
    }
    main = null;
  }
  protected UsbManager2(Context context) {
    // With a null context the instance is left without a native manager, callback map or device
    // list, so most methods would then throw.
    if (context == null) {
      return;
    }
    mContext = context;
    nativeManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    //register broadcast
    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    try {
      // The registration flag keeps the receiver from being registered twice on one instance; a
      // failed registration leaves it false. Newer systems refuse a receiver of an app's own
      // broadcast without an export flag; the permission answer comes from this app's own intent.
      if (!bUsbReceiverRegister) {
        context.registerReceiver(mUsbPermissionActionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        bUsbReceiverRegister = true;
      }
    }catch(Exception e){
      LogCatHelper.LOGE(TAG, "registerReceiver failed: " + e);
    }
    // One PendingIntent serves every device; the device travels back in the broadcast extras, not
    // in the intent itself.
    // Mutable, as the system adds the device and the grant to it; the host SDK requires the flag,
    // and newer systems take a mutable one only for an intent bound to this package.
    mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
    // initialize mPermissionCallback map
    mPermissionCallback = new HashMap<>();
    // initialize mDeviceList
    mDeviceList = new ArrayList<>();
  }

  /**
   * Listener lists are cleared here, so callers must add their listeners again after a new init().
   */
  protected void close() {
    Log.d(TAG, "UsbManager2 close");
    if (bUsbReceiverRegister) {
      mContext.unregisterReceiver(mUsbPermissionActionReceiver);
    }
    onUsbDeviceAttached.clear();
    onUsbDeviceDetached.clear();
    bUsbReceiverRegister = false;
  }
  protected static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
  protected boolean bUsbReceiverRegister = false;
  protected Context mContext;
  protected PendingIntent mPermissionIntent;
  protected Map<String, JavaUsbStream> mPermissionCallback;
  protected List<UsbDevice> mDeviceList;

  public UsbManager nativeManager;
  protected BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // if permission is granted, open the device on the JavaUsbStream
      // waiting for it
      if (ACTION_USB_PERMISSION.equals(action)) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
          && device != null) {
          String address = device.getDeviceName();
          // Only a device with a pending requestPermission() entry is opened, and its entry is
          // removed so a repeated grant does nothing.
          if (mPermissionCallback.containsKey(address)) {
            mPermissionCallback.get(address).openDevice(device);
            mPermissionCallback.remove(address);
            int i = 0;
            // Listeners are copied first so a listener may add or remove listeners during the
            // callback; the loop runs to the size taken before the copy.
            int len = onUsbDeviceAttached.size();
            if (len > 0) {
              List<IUsbDeviceAttachedListener> attachedListeners = new
                ArrayList<IUsbDeviceAttachedListener>(onUsbDeviceAttached);
              while (i < len) {
                attachedListeners.get(i).onUsbDeviceAttached(device);
                ++i;
              }
            }
          }
        }
      } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
        // The attach broadcast always carries the device, so no null check is done before logging
        // it.
        UsbDevice usb_device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        Log.i(TAG,
          "ReceiveProductId=" + usb_device.getProductId() + ",ReceiveVendorId=" +
            usb_device.getVendorId());
        // customer id 2 does not forward attach events here
        if (XDeviceApi.sCustomerID != 2) {
          int i = 0;
          int len = onUsbDeviceAttached.size();
          if (len > 0) {
            List<IUsbDeviceAttachedListener> attachedListeners = new
              ArrayList<IUsbDeviceAttachedListener>(onUsbDeviceAttached);
            while (i < len) {
              attachedListeners.get(i).onUsbDeviceAttached(usb_device);
              ++i;

            }
          }
        }
      } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        int i = 0;
        int len = onUsbDeviceDetached.size();
        if (len > 0) {
          List<IUsbDeviceDetachedListener> detachedListeners = new
            ArrayList<IUsbDeviceDetachedListener>(onUsbDeviceDetached);
          while (i < len) {
            detachedListeners.get(i).onUsbDeviceDetached(device);
            ++i;
          }
        }
      }
    }
  };
  public List<IUsbDeviceAttachedListener> onUsbDeviceAttached = new ArrayList<IUsbDeviceAttachedListener>();

  public List<IUsbDeviceDetachedListener> onUsbDeviceDetached = new ArrayList<IUsbDeviceDetachedListener>();

  /**
   * refresh current attached IUSBDevice list
   *
   * @return a IUSBDevices list
   */
  public List<UsbDevice> getDeviceList() {
    // The same list object is cleared and refilled on every call, so a list returned earlier
    // changes under its holder.
    mDeviceList.clear();
    //nativeManager.getDeviceList() 获取当前所有链接设备list
    for (UsbDevice device : nativeManager.getDeviceList().values()) {
      mDeviceList.add(device);
    }
    return mDeviceList;
  }
  //请求usb权限
  public void requestPermission(UsbDevice device, JavaUsbStream stream) {
    if (device == null || stream == null) {
      return;
    }
    String address = device.getDeviceName();
    // Both branches store the stream, so a later request for the same device name replaces the
    // earlier waiting stream.
    if (mPermissionCallback.containsKey(address)) {
      mPermissionCallback.put(address, stream);
    } else {
      mPermissionCallback.put(address, stream);
    }
    nativeManager.requestPermission(device, mPermissionIntent); // 请求usb权限，请求结果监听onReceive==mUsbPermissionActionReceiver
  }

  public void handlerDevice(UsbDevice device) {
    int i = 0;
    int len = onUsbDeviceAttached.size();
    if (len > 0) {
      List<IUsbDeviceAttachedListener> attachedListeners = new
        ArrayList<IUsbDeviceAttachedListener>(onUsbDeviceAttached);
      while (i < len) {
        attachedListeners.get(i).onUsbDeviceAttached(device);
        ++i;
      }
    }
  }

  /**
   * A name starting with 'v' is read as vid=...,pid=...; for "vid=0x067b,pid=0x2303" the split
   * gives [vid,0x067b,pid,0x2303] and vid becomes 0x067b. Other names leave vid at 0.
   */
  public void handlePluggedDevice(String address) {
    if (address == null) {
      LogCatHelper.LOGI(TAG, "handlePluggedDevice  Invalid argument");
      return;
    }
    int vid = 0;
    char startChar = address.toLowerCase().charAt(0);
    if (startChar == 'v') {
      address = address.replaceAll("=", ",");
      String args[] = address.split(",");
      //address=vid=0x067b,pid=0x2303
      vid = Integer.parseInt(args[1].replace("0x", ""), 16);
      // the product id is parsed but not used for matching
      Integer.parseInt(args[3].replace("0x", ""), 16);
    } else {
      LogCatHelper.LOGI(TAG, "address" + address);
    }
    List<UsbDevice> deviceList_new = getDeviceList();
    int len = deviceList_new.size();
    // Every attached device with a matching vendor id is handed to the attach listeners, whatever
    // its product id.
    for (int k = 0; k < len; k++) {
      UsbDevice device = deviceList_new.get(k);
      if (device.getVendorId() == vid) {
        Log.i(TAG,
          "getProductId=" + device.getProductId() + ",getVendorId=" + device.getVendorId());
        handlerDevice(device);
      }
    }
    return;
  }

}
