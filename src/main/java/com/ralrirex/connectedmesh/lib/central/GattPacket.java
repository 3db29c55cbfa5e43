package com.ralrirex.connectedmesh.lib.central;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.ralrirex.connectedmesh.lib.util.GattWriteRequest;
import com.ralrirex.connectedmesh.lib.util.PlLog;

import java.util.UUID;

/**
 * One characteristic write of CentralBleService's queue. onCharacteristicWrite completes it; a
 * write that cannot be started completes at once, so the queue goes on.
 */
final class GattPacket extends GattWriteRequest {
    private final byte[] packet;
    private final BluetoothDevice device;
    private final int writeType;
    private final boolean responseNeeded;
    private final UUID service;
    private final UUID characteristic;

    /**
     * writeType 0 picks the write type from responseNeeded; otherwise it is a
     * BluetoothGattCharacteristic.WRITE_TYPE_* value.
     */
    GattPacket(byte[] packet, BluetoothDevice device, int writeType, boolean responseNeeded,
               UUID service, UUID characteristic) {
        this.packet = packet;
        this.device = device;
        this.writeType = writeType;
        this.responseNeeded = responseNeeded;
        this.service = service;
        this.characteristic = characteristic;
    }

    @Override
    public final byte[] getData() {
        return packet;
    }

    @Override
    public final void execute(BluetoothGatt gatt) {
        BluetoothGattService gattService = (gatt == null) ? null : gatt.getService(service);
        BluetoothGattCharacteristic gattChar = (gattService == null) ? null : gattService.getCharacteristic(characteristic);
        if (gattChar != null) {
            gattChar.setValue(packet);
            gattChar.setWriteType(writeType != 0 ? writeType : (responseNeeded
                    ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE));
            if (gatt.writeCharacteristic(gattChar)) {
                return;
            }
        }
        PlLog.e(CentralBleService.TAG, "write fail " + (device == null ? "" : device.getAddress()));
        CentralBleService.getInstance().completeWrite();
    }
}
