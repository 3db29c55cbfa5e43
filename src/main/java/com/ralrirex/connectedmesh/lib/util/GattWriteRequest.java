package com.ralrirex.connectedmesh.lib.util;

import android.bluetooth.BluetoothGatt;

/**
 * One queued send. The central's write queue runs write(gatt); the peripheral's command queue
 * runs execute(null).
 */
public abstract class GattWriteRequest {

    public abstract byte[] getData();

    public abstract void execute(BluetoothGatt gatt);

    public void write(BluetoothGatt gatt) {
        execute(gatt);
    }
}
