package com.ralrirex.connectedmesh.lib.central;

import android.bluetooth.BluetoothDevice;

/**
 * Receives each scan result of CentralBleService: the raw advertising record and its RSSI.
 */
public interface ScanResultListener {

    void onDeviceFound(BluetoothDevice device, byte[] scanRecord, int rssi);
}
