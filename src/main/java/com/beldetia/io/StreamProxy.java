/*
 * Wraps another stream, forwards most calls to it and can move read callbacks onto its own
 * dispatch thread. When the inner stream reports a read, onStreamRead copies the read buffer into
 * a queue under mBufferLock. A state change to 3 clears the queue and starts a HandlerThread
 * running run(). Any other state stops that thread. The loop takes each queued buffer, exposes it
 * through getReadBuffer while the read listener runs, then clears it. Setting a listener on the
 * proxy registers the proxy itself on the inner stream, so events always pass through here first.
 */
package com.beldetia.io;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayDeque;

public class StreamProxy implements IStreamable, IStreamListener, Runnable {
	
	
	//==============
	//Protected objects
	protected volatile int mDispatchThreadId = -1;
	/**
	 * Volatile because run() compares it with the current thread on every pass; setting it to null
	 * or to a new thread ends an older loop.
	 */
	protected volatile HandlerThread mDispatchThread;
	protected Handler mDispatchHandler;
	protected IStreamable mStream;
	/**
	 * Guards mBuffers, which onStreamRead fills on the inner stream's callback and the dispatch
	 * loop drains.
	 */
	protected Object mBufferLock;
	protected ArrayDeque<BufferPointer> mBuffers;
	/**
	 * Non-null only while the read listener is being called from run(); getReadBuffer copies from
	 * it.
	 */
	protected BufferPointer mCurrentBufferPointer;
	protected IStreamStateChangedListener mStreamStateChangedListener;
	protected IStreamReadListener mStreamReadListener;
	
	//==============
	//Public properties
	public IStreamable getStream() {
		return mStream;
	}
	
	//==============
	//Constructor
	public StreamProxy(IStreamable stream) {
		mStream = stream;
		mBufferLock = new Object();
		mBuffers = new ArrayDeque<BufferPointer>(16);
		mCurrentBufferPointer = null;
	}
	
	//=============
	public void enableDispatchThread(boolean enable) {
		if (enable) {
			if (mDispatchThread == null) {
				mDispatchThread = new HandlerThread("StreamProxy Dispatch Thread");
				mDispatchThread.start();
				mDispatchHandler = new Handler(mDispatchThread.getLooper());
				// Posting this runs the dispatch loop on the new thread's looper, where it keeps
				// that thread busy until stopped.
				mDispatchHandler.post(this);
			}
		} else {
			if (mDispatchThread != null) {
				// Bumping the id makes the running dispatch loop exit.
				mDispatchThreadId++;
				mDispatchThread.quitSafely();
				mDispatchThread = null;
				mDispatchHandler = null;
			}
		}
	}
	
	@Override
	public void run() {
		// The loop ends once its thread is stopped, also when the stop came before the loop began.
		int threadId = mDispatchThreadId;
		while (threadId == mDispatchThreadId && Thread.currentThread() == mDispatchThread) {
			if (mBuffers == null) continue;
			if (mBuffers.size() > 0) {
				synchronized (mBufferLock) {
					mCurrentBufferPointer = mBuffers.pollFirst();
				}
				// The listener gets this proxy, so its getReadBuffer call returns the queued copy
				// rather than the inner stream's buffer; clearing the pointer afterwards makes
				// later getReadBuffer calls leave their argument untouched.
				if (mStreamReadListener != null) mStreamReadListener.onStreamRead(this);
				mCurrentBufferPointer = null;
			}
		}
	}
	
	//==============
	//Override IStreamListener
	@Override
	public void onStreamStateChanged(IStreamable stream, int state) {
		// With no state listener set, state changes neither clear the queue nor start or stop the
		// dispatch thread.
		if (mStreamStateChangedListener != null) {
			mStreamStateChangedListener.onStreamStateChanged(this, state);
			// State 3 drops buffers queued from earlier and starts dispatching; every other state,
			// such as 1, stops the thread.
			if (state == 3) {
				synchronized (mBufferLock) {
					if (!mBuffers.isEmpty()) mBuffers.clear();
				}
				enableDispatchThread(true);
			} else {
				enableDispatchThread(false);
			}
		}
	}
	
	@Override
	public void onStreamRead(IStreamable stream) {
		synchronized (mBufferLock) {
			BufferPointer bp = new BufferPointer();
			stream.getReadBuffer(bp);
			// The copy keeps the queued data unchanged if the inner stream later writes into the
			// same array; offset and count still apply to the copy.
			bp.buffer = bp.buffer.clone();
			mBuffers.offerLast(bp);
		}
	}
	
	@Override
	public void onStreamRead(int channel, IStreamable stream) {
	}
	
	@Override
	public void open() {
		if (mStream != null) mStream.open();
	}
	
	@Override
	public void close() {
		if (mStream != null) mStream.close();
	}
	
	@Override
	public int read(byte[] buffer, int offset, int count) {
		// Returns 0 when there is no inner stream.
		return mStream != null ? mStream.read(buffer, offset, count) : 0;
	}
	
	@Override
	public int write(byte[] buffer, int offset, int count) {
		return mStream != null ? mStream.write(buffer, offset, count) : 0;
	}
	
	@Override
	public int writeChannel(int channel, byte[] buffer, int offset, int count) {
		// Channel writes are not forwarded; it reports 0 bytes written.
		return 0;
	}

	//==============
	//Override IStreamable
	@Override
	public Context getContext() {
		return mStream != null ? mStream.getContext() : null;
	}
	
	@Override
	public boolean isOpen() {
		return mStream != null ? mStream.isOpen() : false;
	}
	
	@Override
	public void getReadBuffer(BufferPointer pointer) {
		// Leaves the pointer unchanged when no buffer is being dispatched.
		if (pointer != null && mCurrentBufferPointer != null) {
			pointer.buffer = mCurrentBufferPointer.buffer;
			pointer.offset = mCurrentBufferPointer.offset;
			pointer.count = mCurrentBufferPointer.count;
		}
	}
	
	@Override
	public void setOnStreamStateChangedListener(IStreamStateChangedListener listener) {
		mStreamStateChangedListener = listener;
		// The inner stream calls back into this proxy, not the listener; passing null unregisters
		// the proxy too.
		if (mStream != null) mStream.setOnStreamStateChangedListener(listener != null ? this : null);
	}
	
	@Override
	public void setOnStreamReadListener(IStreamReadListener listener) {
		mStreamReadListener = listener;
		// Same pattern as the state listener: reads from the inner stream reach
		// onStreamRead(IStreamable) here and are queued.
		if (mStream != null) mStream.setOnStreamReadListener(listener != null ? this : null);
	}
	
	@Override
	public String getAddress() {
		return mStream != null ? mStream.getAddress() : null;
	}
	
	@Override
	public void setAddress(String value) {
		if (mStream != null) mStream.setAddress(value);
	}
	
	@Override
	public boolean isEnabled() {
		return mStream != null ? mStream.isEnabled() : false;
	}
	
	@Override
	public void setEnabled(boolean value) {
		if (mStream != null) mStream.setEnabled(value);
	}
	
	
	
}
