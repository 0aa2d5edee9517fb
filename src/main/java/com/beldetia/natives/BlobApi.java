/*
 * Static bridge between a UsbStream and the native xdevice library. preInit stores the stream,
 * stops its read thread, builds the storage path, starts the message loop with init2, then opens
 * the stream. The loop thread calls native init once, then polls revMsg about every 10 ms. While
 * the stream is open it runs syncTime and processBlob. A device-insert message turns the read
 * thread on and sets sInit, which lets pushStream2 pass data to native pushStream.
 */
package com.beldetia.natives;

import android.os.Environment;

import com.beldetia.io.usb.UsbStream;
import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.XDeviceApi;
import com.beldetia.utils.StringUtil;

/*!
 Summary:
 This class is the BLOB API.
 */
public class BlobApi {
	protected static final String TAG = BlobApi.class.getSimpleName();

	//device event代表该设备的生命周期事件，比如插入，移除，休眠，唤醒等
	public static final int kEvent_DeviceInsert = 0;
	public static final int kEvent_DeviceRemove = 1;
	public static final int kEvent_DeviceSleep = 2;
	public static final int kEvent_DeviceWakeUp = 3;
	public static final int kEvent_CameraConnect = 4;
	public static final int kEvent_Controller0Connect = 5;
	public static final int kEvent_Controller1Connect = 6;
	public static final int kEvent_DeviceError = 7;
	public static final int kEvent_DecoderError = 8;

	protected static UsbStream stream = null;
	protected static String sPath = null;
	/**
	 * sInit is set on the first insert message. sSleep is set by a sleep message and cleared by
	 * wake-up or insert.
	 */
	protected static volatile boolean sLOOP = false;
	protected static volatile boolean sInit = false;
	protected static boolean sSleep = false;

	public static void preInit(UsbStream inStream){
		stream = inStream;
		LogCatHelper.LOGD(TAG, "preInit...");
		if(stream == null){
			LogCatHelper.LOGD(TAG, "usb stream is null ");
			return;
		}
		// The read thread stays off until the loop receives kEvent_DeviceInsert.
		stream.enableReadThread(false);

		sPath = Environment.getExternalStorageDirectory().getPath() +
				"/Beldetia/Common/";
		if (StringUtil.isNullOrEmpty(sPath)) {
			LogCatHelper.LOGI(TAG, "BlOB fail sPath is null");
			return;
		}
		init2();
		stream.open();
	}

	public static void init2(){
		// sLOOP turns true before the new thread starts, so a second call starts no second loop.
		if (!sLOOP) {
			sLOOP = true;
			Thread loopThread = new Thread(new Runnable() {
				@Override
				public void run() {
					LogCatHelper.LOGI(TAG, "init2.....");
					BlobApi.init(stream, sPath);
					while (sLOOP) {
						int state = BlobApi.revMsg();
						if(stream.isOpen()) {
							if (XDeviceApi.sCustomerID != 2) {
								if(!sSleep) {
									syncTime();
									BlobApi.processBlob();
								}
							}
						}

						// Codes other than insert, sleep and wake-up are ignored.
						switch (state) {
							case kEvent_DeviceInsert: {
								LogCatHelper.LOGI(TAG, "kEvent_DeviceInsert");
								stream.enableReadThread(true);
								sInit = true;
								sSleep = false;
							}
							break;
							case kEvent_DeviceSleep: {
								LogCatHelper.LOGI(TAG, "device sleep");
								sSleep = true;
							}
							break;
							case kEvent_DeviceWakeUp: {
								LogCatHelper.LOGI(TAG, "device WakeUp");
								sSleep = false;
							}
							break;
							default:
								break;
						}
						try {
							// An interrupt is only logged and the loop goes on, so only deinit2
							// ends it.
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
			loopThread.setName("Message handle");
			loopThread.start();
		}
	}
	/**
	 * Only clears the flag. The loop exits at its next check, and sInit keeps its value.
	 */
	public static boolean deinit2(){
		sLOOP = false;
		return true;
	}
	public static void SetCameraSleep(boolean sleep){};

	/**
	 * Fills the shared attribute through native code. A packetSize of 64 returns 65, and a
	 * negative native result returns -1.
	 */
	public static int getHardwareReadSize(int pid){
		if (getProductAttribute(pid, attribute) < 0) {
			LogCatHelper.LOGE(TAG, "get Product Attribute Fail");
			return -1;
		}
		return attribute.packetSize + 1;
	}

	/**
	 * Until sInit is set, the data is dropped: the read thread is stopped and init2 is called,
	 * which starts a loop only if none is running.
	 */
	public static int pushStream2(byte[] buffer,int offset,int count){
		if (buffer == null) {
			stream.enableReadThread(false);
			LogCatHelper.LOGE(TAG, "pushStream2 buffer is null");
			return -1;
		}
		if(sInit){
			return pushStream(buffer, offset,count);
		}else{
			LogCatHelper.LOGE(TAG, "sInit = false sLOOP="+ sLOOP);
			stream.enableReadThread(false);
			init2();
		}
		return -1;
	}

	public static String dumpBuffer(byte[] buffer,int offset,int count){
		String buf = "";
		// Formats at most ten whole groups of four bytes; the offset argument is not applied.
		for (int i = 0;  i < 10 && i < count / Integer.BYTES;i++) {
			// Groups are joined with no separator. A byte of -1 prints as 0xff because %x treats
			// it as unsigned, and count 9 formats bytes 0 to 7.
			buf = buf + (String.format("0x%x,0x%x,0x%x,0x%x",
					buffer[i*Integer.BYTES + 0],buffer[i*Integer.BYTES + 1],
					buffer[i*Integer.BYTES + 2] , buffer[i*Integer.BYTES + 3]));
		}
		return buf;
	}

	public static class ProductAttribute {
		int vid;
		int pid;
		int packetSize;
		int reportSize;
	}

	/**
	 * One instance is shared by every getHardwareReadSize call.
	 */
	protected static ProductAttribute attribute = new ProductAttribute();

	public static native void processBlob();
	private native static int init(Object stream,String sPath);
	public native static int pushStream(byte[] buffer,int offset,int count);
	public native static void syncTime();
	public native static int getProductAttribute(int pid, ProductAttribute attribute);
	public native static int revMsg();
	public native static boolean sendMsg(int msgId,int value);

	static {
		// Loaded when the class is first used. The native methods above depend on it.
		System.loadLibrary("xdevice");
	}
}
