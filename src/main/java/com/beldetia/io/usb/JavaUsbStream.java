/*
 * Reads a USB device through the Android USB host API and hands each packet to a read listener.
 * open selects a device by name, vendor/product id and index, registers this stream for attach and
 * detach callbacks, and calls openDeviceSafely. If openDevice fails there, permission is requested
 * and the grant comes back through onUsbDeviceAttached. openDevice claims the filtered interface
 * and prepares a UsbRequest on its interrupt-in endpoint. run then loops on the read thread until
 * the stream closes or the thread id changes. close cancels the request, releases the connection
 * and clears the device fields.
 */
package com.beldetia.io.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.DeviceVersion;
import com.beldetia.sdk.XDeviceApi;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class JavaUsbStream  extends UsbStream implements IUsbDeviceAttachedListener,IUsbDeviceDetachedListener
{
	public static final String TAG = JavaUsbStream.class.getSimpleName();
	/**
	 * Define the UsbClass(Class:subClass:Protocol).
	 */
	public static final int kClass = 0,kSubclass = 1,kProtocol = 2;
	protected boolean hasPermission = false;
	public JavaUsbStream(Context context)
	{
		super(context);
		if(context!=null) UsbManager2.init(context);
    }
	protected UsbManager2 mManager2;
	protected UsbManager mManager;
	protected UsbDevice mDevice;
	protected UsbInterface mInterfaceIn;
	protected UsbInterface2 mInterfaceIn2;
	protected UsbInterface mInterfaceOut;
	protected UsbDeviceConnection mConnection;
	protected UsbRequest mRequestIn;
	protected ByteBuffer mBufferIn;
	/**The UsbClass/[subClass,Protocol].*/
	protected int[] mFilterIn = new int[]{-1,-1,-1};
	protected int[] mFilterOut = new int[]{-1,-1,-1};
	/**Set the UsbClass/[subClass/Protocol] before {@link #open()}.*/
	public void setInterfaceFilterIn(int Class, int subClass, int Protocol) { mFilterIn[kClass] = Class; mFilterIn[kSubclass] = subClass; mFilterIn[kProtocol] = Protocol; }
	public void setInterfaceFilterOut(int Class, int subClass, int Protocol) { mFilterOut[kClass] = Class; mFilterOut[kSubclass] = subClass; mFilterOut[kProtocol] = Protocol; }
	protected int fpsCount = 0;
	protected long fpsTime = 0;
	/**
	 * If any filter slot is -1, interface 0 is returned without checking. Otherwise the interfaces
	 * are scanned for an exact class, subclass and protocol match. When nothing matches, the loop
	 * leaves usbIntf at the last interface examined, and a device with no interfaces gives null.
	 */
	public static UsbInterface findInterface(UsbDevice device,int[] filter)
	{
		UsbInterface usbIntf = null;
		if(filter[kClass]==-1 || filter[kSubclass]==-1 || filter[kProtocol]==-1)
		{
			usbIntf = device.getInterface(0);
		}
		else
		{
			for(int i=0,imax=device.getInterfaceCount();i<imax;i++)
			{
				usbIntf = device.getInterface(i);
				if(usbIntf.getInterfaceClass()==filter[kClass] && usbIntf.getInterfaceSubclass()==filter[kSubclass] && usbIntf.getInterfaceProtocol()==filter[kProtocol])
				{
					break;
				}
			}
		}
		return usbIntf;
	}

	/**
	 * Request for use,If there are not enough permissions, the requestPermission method is called.
	 * @param device
	 */
	public void openDeviceSafely(UsbDevice device) {
		// A false result from openDevice is treated as missing permission. This stream is passed
		// as the listener for the answer.
		if (!openDevice(device)) {
			mManager2.requestPermission(device,this);
			Log.e(TAG, "openDevice failed requestPermission:" + device.toString() + ".");
		}
	}
	public boolean openDevice(UsbDevice device)
	{   
		boolean retValue = false;
		// Only this missing-interface case calls onOpenFailure. Later failures just log and return
		// false.
		mInterfaceIn = findInterface(device,mFilterIn); 
		if(mInterfaceIn==null)
		{   
			Log.e(TAG,"Can't find the UsbInterface" + device.toString() + ".");
			onOpenFailure();  
		} 
		else
		{  
			mInterfaceIn2 = new UsbInterface2(mInterfaceIn);
			mInterfaceOut = findInterface(device,mFilterOut);
			if(mInterfaceIn2==null || mInterfaceIn2.intIn==null)
			{
				Log.e(TAG,"Get USB in endpoint fail");
			}
			else
			{
				// The read size is the endpoint's maximum packet size. run accepts only 64 or 512.
				mSizeRead = mInterfaceIn2.intIn.getMaxPacketSize(); 
				mDevice = device; 
				mConnection = mManager.openDevice(device);
				if(mConnection==null)
				{
					Log.e(TAG,"Get USB mConnection fail");
				}
				else
				{
					// The second argument forces the claim.
					mConnection.claimInterface(mInterfaceIn,true);
					mRequestIn = new UsbRequest();
					mRequestIn.initialize(mConnection,mInterfaceIn2.intIn); 
					if(mSizeRead==-1)
					{
						mSizeRead = 64;
						Log.i(TAG,"Use default read buffer size:"+String.valueOf(64));
					}
					// The existing buffer is kept when it is large enough, but run reallocates it
					// whenever its capacity differs from mSizeRead.
					if(mBufferIn==null || mBufferIn.capacity()<mSizeRead)
					{
						mBufferIn = ByteBuffer.allocate(mSizeRead); 
					} 
					mIsOpen = retValue = true;
					// A read thread started (insert event) before the open has quit; start it again.
					if(mReadThread!=null) { enableReadThread(false); enableReadThread(true); }
					hasPermission = true;
					onOpenSuccess();
				}
			}
		}
		return retValue;
	}
	/**Called when the stream open success.*/
	public void onOpenSuccess()
	{
		if(mStateChangedListener!=null) mStateChangedListener.onStreamStateChanged(this, 3);
	}
	/**Called when the stream open failure.*/
	public void onOpenFailure()
	{
		if(mStateChangedListener!=null) mStateChangedListener.onStreamStateChanged(this, -1);
	}

	/**
	 * Returns early for a null device. A device with another vendor id, or any callback while
	 * already open, is only logged.
	 */
	@Override public void onUsbDeviceAttached(UsbDevice device) {
		LogCatHelper.LOGI(TAG, "at onUsbDeviceAttached() mVID=" + mVID);
		if (device == null) {
			LogCatHelper.LOGE(TAG, "onUsbDeviceAttached() device is null");
			return;
		}
		// Only a closed stream reopens, on a device with the configured vendor id (a permission
		// grant also reaches here after opening the device).
		if (mVID == device.getVendorId() && !mIsOpen) {
			openDeviceSafely(device);
            return;
		}
		LogCatHelper.LOGE(TAG, "Error at onUsbDeviceAttached() mVID=" + mVID);
	}
	/**
	 * Closes only when the detached device has the same name as the open one; every other case
	 * just logs.
	 */
	@Override public void onUsbDeviceDetached(UsbDevice device) {
		//关闭连接
		LogCatHelper.LOGI(TAG, "at onUsbDeviceDetached()");
		if(mDevice==null){
			Log.d(TAG,"onUsbDeviceDetached  mDevice is null"+Log.getStackTraceString(new Throwable()));
		}else if(device==null){
			Log.d(TAG,"onUsbDeviceDetached  Device is null"+Log.getStackTraceString(new Throwable()));
		}else if(mDevice.getDeviceName()==null){
			Log.d(TAG,"onUsbDeviceDetached  mDevice getDeviceName is null");
		}else if(!mDevice.getDeviceName().equals(device.getDeviceName())){

		}else{
			close();
		}
	}

	/**
	 * 读取USB数据
	 */
    @Override
	public void run(){
		// Each run takes a new id. The loop ends once mReadThreadId moves past it, as when another
		// run increments it.
		int id = ++mReadThreadId;
		Log.d(TAG,"usb read Thread running...");
		while(id==mReadThreadId)	// Stop thread if user stop reading thread intentionally.
		{
			// Also checked again after queueing, so close stops the loop at its next check.
			if(!mIsOpen) return;		// Stop thread if user close usb stream unintentionally.
			if( mBufferIn.capacity() != mSizeRead ) //if buffer size changed, clear old and allocate new one.
			{
				mBufferIn = null;
				mBufferIn = ByteBuffer.allocate(mSizeRead);
			}
			if (mRequestIn == null) {
                Log.e(TAG,"mRequestIn is null");
                break;
            }
            if (mSizeRead != 64 && mSizeRead != 512){
                Log.e(TAG,"error mSizeRead = " + mSizeRead);
                break;
            }
            if (mBufferIn == null){
                Log.e(TAG,"mBufferIn = null");
                break;
            }
			if (mConnection == null){
                Log.e(TAG,"mConnection = null");
                break;
            }
			// Because && binds tighter than ||, the queued path runs whenever the version is not
			// DEVELOPMENT_KIT_4_DIS01, or when it is CONSUMER_VERSION_1 with a customer id other
			// than 2. Otherwise the bulkTransfer branch runs.
			if(XDeviceApi.sDeviceVersion == DeviceVersion.CONSUMER_VERSION_1
					&& XDeviceApi.sCustomerID != 2
					|| XDeviceApi.sDeviceVersion != DeviceVersion.DEVELOPMENT_KIT_4_DIS01
				) {
				// Read through a queued UsbRequest.
				if(mRequestIn.queue(mBufferIn, mSizeRead))
				{
					if(!mIsOpen) return;
					// Blocks until a queued request completes. Only the completion of mRequestIn
					// is delivered.
					UsbRequest usbReq = mConnection.requestWait();
					if (usbReq == mRequestIn) {
						mBufferRead = mBufferIn.array();
						// The reported size is the whole backing array, for example 64 for a
						// 64-byte buffer, not a byte count from the transfer.
						mSizeHasRead = mBufferRead.length;
						fpsCount++;
						if( fpsCount == 1000)
						{
							// Reads per second over the last 1000 reads, in float so a burst under a
							// second does not divide by zero.
							float fps = 1000f * 1000f / Math.max(1L, System.currentTimeMillis()-fpsTime);
                            LogCatHelper.LOGI(TAG,"XCamera USB FPS:"+fps);
                            fpsCount = 0;
                            fpsTime = System.currentTimeMillis();
						}
						if (mReadListener!=null)  mReadListener.onStreamRead(JavaUsbStream.this);///IStreamReadListener
					}
				}
				((Buffer) mBufferIn).clear();
			}  else if(XDeviceApi.sDeviceVersion == DeviceVersion.DEVELOPMENT_KIT_4_DIS01) {
				 // Read the interrupt endpoint with bulkTransfer.
				 if(mInterfaceIn2==null || mInterfaceIn2.intIn==null)
				 {
					 Log.e(TAG,"mInterfaceIn2 null");
				 }
				 else
				 {
						// Waits up to 100 ms. The listener is called only when bytes arrived, with
						// mSizeHasRead holding their count.
						mSizeHasRead = mConnection.bulkTransfer(mInterfaceIn2.intIn, mBufferIn.array(), mSizeRead, 100);
						if(mSizeHasRead > 0)  {
							mBufferRead = mBufferIn.array();
							if (mReadListener!=null)  mReadListener.onStreamRead(JavaUsbStream.this);///IStreamReadListener
							fpsCount++;
							if( fpsCount == 1000)
							{
								float fps = 1000f * 1000f / Math.max(1L, System.currentTimeMillis()-fpsTime);
								LogCatHelper.LOGI(TAG,"XCamera USB FPS:"+fps);
								fpsCount = 0;
								fpsTime = System.currentTimeMillis();
							}
						}
						if( XDeviceApi.sCustomerID == 2){
							 try {
								 Thread.sleep(2);
							 } catch (InterruptedException e) {
								 e.printStackTrace();
							 }}
				 }
			}
		}
		Log.d(TAG,"usb read Thread exit");
	}
	@Override
	public void open()
	{
		// Reopening first closes the current connection.
		if(mIsOpen) close();
		UsbManager2.init(mContext);
		mManager2 = UsbManager2.main;
		mManager = mManager2.nativeManager; 
		List<UsbDevice> deviceList = mManager2.getDeviceList();
		if(mAddress==null || mAddress=="") { }
		else {
			UsbDevice device = null;
			for(int i=0,imax=deviceList.size();i<imax;i++)
			{
				device = deviceList.get(i);
				if(mAddress.equals(device.getDeviceName())) { break; }
				else{ device = null; }
			}
			// A name match narrows the list to that one device and sets mDID to -1. That skips the
			// id filter below, and the else branch then resets mDID to 0 so the named device is
			// opened.
			if(device!=null){
				deviceList = new ArrayList<UsbDevice>(1);
				deviceList.add(device);
				mDID = -1;
			}
		}
		if(mDID!=-1)
		{
			List<UsbDevice> tmpList = new ArrayList<UsbDevice>();
			for(int i=0,imax=deviceList.size();i<imax;i++){
				UsbDevice device = deviceList.get(i);
				// A vendor or product id of 0 matches any device. mDID then indexes the filtered
				// list; with two matches, mDID 1 opens the second.
				if((device.getVendorId()==mVID || mVID==0) && (device.getProductId()==mPID || mPID==0)) tmpList.add(device);
			} 
			deviceList = tmpList;
		}
		else mDID = 0; 
		int size = deviceList.size();
		Log.i(TAG,String.format("Find %d usb device(s)",size));  
		// The indexOf checks keep repeated open calls from registering this stream twice.
		if(mManager2.onUsbDeviceAttached.indexOf(this)==-1){
			mManager2.onUsbDeviceAttached.add(this);
		}
		if(mManager2.onUsbDeviceDetached.indexOf(this)==-1){
			mManager2.onUsbDeviceDetached.add(this);
		}
		// Reached with an empty list when mDID is 0 and nothing matched.
		if(mDID > size - 1) { 
			Log.e(TAG,"Can't find the UsbDevice.");
			onOpenFailure();  
		}
		else{  
			openDeviceSafely(deviceList.get(mDID));
		}
	}
	@Override
	public void close()
	{
		// The read thread is stopped even when the stream is not open.
		enableReadThread(false);  
		if(mIsOpen)
		{ 
			// Cleared before the transfers are torn down, so a running loop returns at its next
			// mIsOpen check.
			mIsOpen = false; 
			mRequestIn.cancel();
			mConnection.releaseInterface(mInterfaceIn);
			mConnection.close(); 
			// Listeners receive -2 here, 3 on open success and -1 on open failure.
			if(mStateChangedListener!=null) mStateChangedListener.onStreamStateChanged(this, -2); 
			mDevice = null;
			mInterfaceIn = null;
			mInterfaceOut = null;
			mInterfaceIn2 = null;
			mConnection = null;
			mRequestIn = null;
		}
	}
	@Override
	public int readFeatureReport(byte[] buffer, int offset, int count) {
		// Returns -9 when closed and -10 without a connection. Otherwise it returns the
		// controlTransfer result, with a 1000 ms timeout and buffer[0] placed in the low byte of
		// the value field.
		return !mIsOpen   ? -9 : mConnection==null ? -10 : mConnection.controlTransfer(0xA1, 0x01, 0x300 | buffer[0], 0, buffer, offset, count, 1000);
	}
	@Override
	public int writeFeatureReport(byte[] buffer, int offset, int count) {
		return !mIsOpen ? -9 : mConnection==null ? -10 : mConnection.controlTransfer(0x21,0x09,0x300 | buffer[0], 0, buffer, offset, count, 1000);
	}
	@Override
	public String getAddress(){
		// Before a device is opened, the configured ids are shown instead, for example
		// "VID=0x0001,PID=0x0002,DID=0" for ids 1 and 2 with index 0.
		return mDevice!=null ? mDevice.getDeviceName() : String.format("VID=0x%04X,PID=0x%04X,DID=%d",mVID,mPID,mDID);
	}
	@Override
	public int getVendorId(){ return mDevice!=null ? mDevice.getVendorId() : super.getVendorId(); }
	@Override
	public int getProductId(){ return mDevice!=null ? mDevice.getProductId() : super.getProductId(); }
}
