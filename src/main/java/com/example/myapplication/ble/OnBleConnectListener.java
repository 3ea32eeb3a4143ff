/*
 * Receives the outcomes of one BLEManager link, from the connect attempt through service discovery
 * to each notification and each write result. BLEManager invokes these on the main thread, and
 * only for the link it currently holds.
 */
package com.example.myapplication.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface OnBleConnectListener {
    void onConnecting(BluetoothGatt gatt, BluetoothDevice device);

    void onConnectSuccess(BluetoothGatt gatt, BluetoothDevice device, int status);

    /**
     * status is -1 when BLEManager's own connect timeout fired; otherwise it is the status from
     * the connection-state change.
     */
    void onConnectFailure(BluetoothGatt gatt, BluetoothDevice device, String exception, int status);

    void onDisConnecting(BluetoothGatt gatt, BluetoothDevice device);

    void onDisConnectSuccess(BluetoothGatt gatt, BluetoothDevice device, int status);

    void onServiceDiscoverySucceed(BluetoothGatt gatt, BluetoothDevice device, int status);

    void onServiceDiscoveryFailed(BluetoothGatt gatt, BluetoothDevice device, String exception);

    void onReceiveMessage(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattCharacteristic characteristic, byte[] contentData);

    void onWriteSuccess(BluetoothGatt gatt, BluetoothDevice device, byte[] contentData);

    /**
     * exception tells a write the peripheral answered with a failure status apart from one that
     * got no confirmation in time.
     */
    void onWriteFailure(BluetoothGatt gatt, BluetoothDevice device, byte[] contentData, String exception);

    void onReceiveError(String errorMessage);

    void onReadRssi(BluetoothGatt gatt, int rssi, int status);

    void onMTUSetSuccess(String successMTU, int newMtu);

    void onMTUSetFailure(String errorMsg);
}
