/*
 * Callbacks through which GattService passes written characteristic data, connected devices and
 * disconnect events to the one bound client that registered itself.
 */
package com.valvotix.BLEAdvertise;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

public interface GattEventListener {
	public void onStatusUpdate(int status);
	public void onCharacteristicWrite(BluetoothDevice device, int requestId,
			BluetoothGattCharacteristic characteristic, boolean preparedWrite,
			boolean responseNeeded, int offset, byte[] value);
	public void onDisconnected(int state);

	public void onDeviceConnected(BluetoothDevice device);
}
