/*
 * Sets the static fields of BleAutoConnectManager and BleAutoConnectDIS01 back: context null,
 * receiver and scanning flags false, request orders cleared, stream slots emptied in place without
 * changing their length, and the lock released.
 */
package com.beldetia.io.ble;

import java.util.Arrays;

/** Tests: the auto-connect managers' process-wide state as a new process has it. */
public class AutoConnectState {
	public static void reset() {
		BleAutoConnectManager.setContext(null);
		BleAutoConnectManager.bReceiverRegister = BleAutoConnectManager.sIsScanning = false;
		BleAutoConnectManager.sUseBondedDevices = false;
		BleAutoConnectManager.sRequestOrders.clear();
		Arrays.fill(BleAutoConnectManager.sStreams, null);
		BleAutoConnectManager.unlock();
		BleAutoConnectDIS01.setContext(null);
		BleAutoConnectDIS01.bReceiverRegister = BleAutoConnectDIS01.sIsScanning = false;
		Arrays.fill(BleAutoConnectDIS01.sStreams, null);
		BleAutoConnectDIS01.unlock();
	}
}
