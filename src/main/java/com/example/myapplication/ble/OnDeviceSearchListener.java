/*
 * Receives each scan result, then one call when the scan time runs out.
 */
package com.example.myapplication.ble;

import android.bluetooth.BluetoothDevice;

public interface OnDeviceSearchListener {
    void onDeviceFound(BluetoothDevice device);

    void onDiscoveryOutTime();
}
