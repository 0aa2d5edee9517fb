/*
 * Base USB stream: its I/O methods return 0 or do nothing, while newInstance hands out a
 * JavaUsbStream. It identifies a device either by an address string or by vendor, product and
 * device ids, which setAddress can parse from one text. Turning reading on runs run() once on a
 * private HandlerThread, and turning it off quits that thread. getReadBuffer exposes mBufferRead
 * together with the count last stored in mSizeHasRead.
 */
package com.beldetia.io.usb;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.beldetia.io.BufferPointer;
import com.beldetia.io.IStreamReadListener;
import com.beldetia.io.IStreamStateChangedListener;
import com.beldetia.io.IStreamable;
import com.beldetia.os.LogCatHelper;

/*!
 Summary:
 Android Usb Stream.*/
public class UsbStream implements IStreamable, Runnable {
  public static final String TAG = UsbStream.class.getSimpleName();
  /**
   * Callers get a JavaUsbStream, not an instance of this class.
   */
  public static UsbStream newInstance(Context context) {
    LogCatHelper.LOGD(TAG, "Instantiate a java usb stream.");
    return new JavaUsbStream(context);
  }
  public boolean autoConnect = false;

  public UsbStream(Context context) {
    this.mContext = context;
  }
  public UsbStream(Context context, int vid, int pid, int did) {
    this.mContext = context;
    this.mVID = vid;
    this.mPID = pid;
    this.mDID = did;
  }
  public UsbStream(Context context, String address) {
    this.mContext = context;
    this.mAddress = address;
  }
  public UsbStream(Context context, String address, int vid, int pid, int did) {
    this.mContext = context;
    this.mAddress = address;
    this.mVID = vid;
    this.mPID = pid;
    this.mDID = did;
  }
  protected boolean mIsOpen = false;
  protected int mClass = -1, mSubclass = -1;
  protected int mProtocol = -1;
  protected int mVID, mPID, mDID;
  protected String mAddress;
  protected Context mContext;
  /**
   * mSizeHasRead is the byte count that getReadBuffer reports, and mSizeRead holds the size given
   * to setReadBufferSize, -1 until one is set.
   */
  protected int mSizeHasRead;
  protected int mSizeRead = -1;
  protected HandlerThread mReadThread;
  protected Handler mReadHandler;
  protected boolean mIsEnabled = true;
  /*!
  Summary:
  The read thread id.
  */
  protected volatile int mReadThreadId = -1;
  protected byte[] mBufferRead;
  protected IStreamStateChangedListener mStateChangedListener;
  protected IStreamReadListener mReadListener;

  @Override
  public void run() {

  }
  /**
   * A new thread starts only when none exists, so repeated enables post run() just once.
   */
  public void enableReadThread(boolean value) {
    this.mIsEnabled = value;
    if (value) {
      if (mReadThread == null) {
        mReadThread = new HandlerThread("Usb Read Thread");
        mReadThread.start();
        mReadHandler = new Handler(mReadThread.getLooper());
        mReadHandler.post(this);
      }
    } else if (mReadThread != null) {
      // mReadThreadId is volatile, so code on the read thread sees this change.
      mReadThreadId++;
      // quitSafely lets messages that are already due finish. It does not interrupt a run() that
      // is executing. Both references are dropped so the next enable builds a fresh thread.
      mReadThread.quitSafely();
      mReadThread = null;
      mReadHandler = null;
    }
  }
  /*!
           Summary:
           Opens the stream.
          */
  public void open() {

  }
  /*!
           Summary:
           Closes the stream.
          */
  public void close() {

  }
  public int read(byte[] buffer, int offset, int count) {
    return 0;
  }
  public int write(byte[] buffer, int offset, int count) {
    return 0;
  }
  public int readFeatureReport(byte[] buffer, int offset, int count) {
    return 0;
  }
  public int writeFeatureReport(byte[] buffer, int offset, int count) {
    return 0;
  }
  /**
   * The caller gets the stream's own array, not a copy. The offset is always 0.
   */
  public void getReadBuffer(BufferPointer bufferPointer) {
    bufferPointer.buffer = mBufferRead;
    bufferPointer.offset = 0;
    bufferPointer.count = mSizeHasRead;
  }
  public void setOnStreamStateChangedListener(IStreamStateChangedListener listener) {
    this.mStateChangedListener = listener;
  }
  public void setOnStreamReadListener(IStreamReadListener listener) {
    mReadListener = listener;
  }
  public Context getContext() {
    return mContext;
  }
  public boolean isOpen() {
    return mIsOpen;
  }
  public String getAddress() {
    return null;
  }
  public void setAddress(String value) {
    // A first letter of v or V selects the id form. "vid=0x067b,pid=0x2303,did=0" becomes six
    // parts, and indexes 1, 3 and 5 give vid 1659, pid 8963 and did 0. The prefix must be
    // lowercase 0x, and did is decimal. Any other text is stored as the address. An empty string
    // throws at charAt(0).
    char startChar = value.toLowerCase().charAt(0);
    if (startChar == 'v') {
      // The address is cleared so the parsed ids alone identify the device.
      this.mAddress = null;
      value = value.replaceAll("=", ",");
      String args[] = value.split(",");
      //vid=0x067b,pid=0x2303,did=0
      int k=1;
      mVID = Integer.parseInt(args[k].replace("0x", ""), 16);
      k += 2;
      mPID = Integer.parseInt(args[k].replace("0x", ""), 16);
      k += 2;
      mDID = Integer.parseInt(args[k], 10);
    } else {
      this.mAddress = value;
    }
  }
  public boolean isEnabled() {
    return isOpen();
  }
  /**
   * While the stream is open, this starts or stops the read thread at once. Otherwise it only
   * records the flag.
   */
  public void setEnabled(boolean value) {
    if (isOpen()) {
      enableReadThread(value);
    } else {
      this.mIsEnabled = value;
    }
  }
  public int getReadBufferSize() {
    return mSizeRead;
  }
  public void setReadBufferSize(int value) {
    if (mIsEnabled) {
      LogCatHelper.LOGE(TAG, "Don't resize read buffer when the stream is mIsEnabled size=" + value);
      mSizeRead = value;
    } else {
      LogCatHelper.LOGE(TAG, "resize read buffer size=" + value);
      mSizeRead = value;
    }
  }
  public int writeChannel(int channel, byte[] buffer, int offset, int count) {
    return 0;
  }
  /**
   * Returns the id set by a constructor or setAddress, or 0 if neither set one.
   */
  public int getVendorId() {
    return mVID;
  }
  public int getProductId() {
    return mPID;
  }
  public void setAutoConnect(boolean value) {
    autoConnect = value;
  }
}
