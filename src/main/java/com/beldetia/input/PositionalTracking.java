package com.beldetia.input;

import com.beldetia.sdk.XDeviceApi;

/**
 * Positional tracking.
 */
public class PositionalTracking {
	public class State {
		public int handle;
		public int capacity;
		public int count;
		public int[] id;
		public float[] data;
		public int frameCount;
		public int timestamp;

		public State(int a_capacity) {
			capacity = a_capacity;
			// count starts equal to capacity, so a fresh state reports capacity entries, all with
			// id 0.
			count = a_capacity;
			id = new int[capacity];
			data = new float[capacity * 3];
		}

		public int offsetOf(int id) {
			final int imax = count;
			for (int i = 0; i < imax; ++i)
				if (this.id[i] == id)
					return i * 3;
			return -1;
		}

		public State copyFrom(State src) {
			handle = src.handle;
			timestamp = src.timestamp;
			frameCount = src.frameCount;
			capacity = src.capacity;
			count = src.count;
			// Copies count entries into this object's arrays, so the target needs capacity of at
			// least src.count; capacity is copied but the arrays are not resized.
			System.arraycopy(src.id, 0, id, 0, count);
			System.arraycopy(src.data, 0, data, 0, count * 3);
			return this;
		}

		@Override
		public State clone() {
			return new State(capacity).copyFrom(this);
		}
	}

	/**
	 * Name of the device.
	 */
	public String name;
	/**
	 * Handle of the device.
	 */
	public int handle;
	/**
	 * Time when update state.
	 */
	public int timestamp;

	/**
	 * Ctor; Creates positional tracking with NULL handle.
	 */
	public PositionalTracking() {
		handle = -1;
		name = "Untitled InputTracking";
	}

	/**
	 * Ctor; Creates positional tracking with specified handle.
	 * 
	 * @param handle
	 */
	public PositionalTracking(int handle) {
		this.handle = handle;
		name = "Untitled InputTracking";
	}

	/**
	 * Ctor; Creates positional tracking with specified handle and name.
	 * 
	 * @param handle
	 * @param name
	 */
	public PositionalTracking(int handle, String name) {
		this.handle = handle;
		this.name = name;
	}

	/**
	 * Ctor; Creates positional tracking with specified name.
	 * 
	 * @param name
	 */
	public PositionalTracking(String name) {
		handle = XDeviceApi.getInputDeviceHandle(name);
		this.name = name;
	}

	/**
	 * Updates tracking state; called by every getter of this class.
	 * 
	 */
	public void updateState() {
		// Unlike ControllerInput this has no time guard: every getter call moves mState into
		// mPrevState, so the previous state is only the one before the last getter call.
		if (handle >= 0) {
			mPrevState.copyFrom(mState);
			XDeviceApi.getInputState(this.handle, mState);
		}
	}

	/** Whether exists specified node. */
	public boolean isExists(int node) {
		updateState();
		// Each call refreshes state, so reading X, Y and Z separately may mix three different
		// frames.
		return mState.offsetOf(node) >= 0;
	}

	/**
	 * Gets position X; Gets x-value of the specified node.
	 * 
	 * @param node
	 * @return
	 */
	public float getPositionX(int node) {
		updateState();
		final int offset = mState.offsetOf(node);
		return offset < 0 ? 0f : mState.data[offset + 0];
	}

	/**
	 * Gets position Y; Gets y-value of the specified node.
	 * 
	 * @param node
	 * @return
	 */
	public float getPositionY(int node) {
		updateState();
		final int offset = mState.offsetOf(node);
		return offset < 0 ? 0f : mState.data[offset + 1];
	}

	/**
	 * Gets position Z; Gets z-value of the specified node.
	 * 
	 * @param node
	 * @return
	 */
	public float getPositionZ(int node) {
		updateState();
		final int offset = mState.offsetOf(node);
		return offset < 0 ? 0f : mState.data[offset + 2];
	}

	/**
	 * Gets copy of the state object;
	 * 
	 * @param outStateCopy
	 *            NULL for allocate new object with copied state data ;
	 *            otherwise for copy-to.
	 * @return
	 */
	public State getState(State outStateCopy) {
		updateState();
		return outStateCopy == null ? mState.clone() : outStateCopy.copyFrom(mState);
	}

	/**
	 * Gets copy of the previous state object;
	 * 
	 * @param outPrevStateCopy
	 *            NULL for allocate new object with copied state data ;
	 *            otherwise for copy-to.
	 * @return
	 */
	public State getPrevState(State outPrevStateCopy) {
		updateState();
		return outPrevStateCopy == null ? mPrevState.clone() : outPrevStateCopy.copyFrom(mPrevState);
	}

	/**
	 * Previous state.
	 */
	protected State mPrevState = new State(8);
	/**
	 * Current state.
	 */
	protected State mState = new State(8);
}
