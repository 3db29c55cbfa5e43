/*
 * Sends one byte array to a connected device as a notification of a GATT server characteristic,
 * run as a queued write request. execute can first sleep for delay. It then checks the device, the
 * characteristic, the server and the peer status, sets the value and notifies. Each path that
 * sends nothing, including a notify that throws, calls PlMeshPeripheral's dequeueCommand so the
 * queue moves on.
 */
package com.ralrirex.connectedmesh.lib.peripheral;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.util.Log;

import com.ralrirex.connectedmesh.lib.util.GattWriteRequest;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

class DelayPeripheralCommand extends GattWriteRequest {
    private static final String TAG = "a";
    private byte[] data;
    private BluetoothGattServer gattServer;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothDevice device;
    private int delay;

    public DelayPeripheralCommand(byte[] data, BluetoothDevice device, BluetoothGattServer gattServer, BluetoothGattCharacteristic characteristic, int delay) {
        this.data = data;
        this.gattServer = gattServer;
        this.characteristic = characteristic;
        this.device = device;
        this.delay = delay;
    }

    @Override
    public final byte[] getData() {
        return data;
    }

    @Override
    public final void execute(BluetoothGatt gatt) {
        // Only a positive delay sleeps, and the sleep blocks the calling thread before the send;
        // zero or a negative delay sends at once.
        if (delay > 0) {
            Util.sleep(delay);
        }

        if (null == device) {
            PlLog.d(TAG, "send:" + Util.byte2HexStr_haspace(data) + ", dev null");
            PlMeshPeripheral.getInstance().dequeueCommand();
            return;
        }
        PlLog.d(TAG, "" + data.length + " send:" + device.getAddress() + ", data:" + Util.byte2HexStr_haspace(data));
        if ((characteristic == null)||(gattServer == null)) {
            PlLog.w(TAG, "send fail!");
            PlMeshPeripheral.getInstance().dequeueCommand();
            return;
        }
        else if(PlMeshPeripheral.getInstance().isPeerDevice(device)) {
            // The notify call sends the characteristic's current value, so the value must be set
            // first.
            characteristic.setValue(data);
            try {
                // confirm is false, so a notification rather than an indication is sent.
                gattServer.notifyCharacteristicChanged(device, characteristic, false);
            } catch(Exception e) {
                Log.e(TAG, "notify exception", e);
                // No onNotificationSent follows a notification that was not sent.
                PlMeshPeripheral.getInstance().dequeueCommand();
            }
        }
        else {
            PlLog.w(TAG, "send fail!");
            PlMeshPeripheral.getInstance().dequeueCommand();
            return;
        }
    }
}
