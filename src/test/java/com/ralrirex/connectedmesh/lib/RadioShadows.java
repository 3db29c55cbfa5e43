package com.ralrirex.connectedmesh.lib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The phone's radio as the tests see it: every characteristic write of the central side and every
 * notification of the GATT server is kept in order. Robolectric's GATT server has no notify, so it
 * is answered here the way the stack does: accepted, then onNotificationSent on the main thread.
 */
public final class RadioShadows {
    public static final List<byte[]> written = Collections.synchronizedList(new ArrayList<>());
    public static final List<byte[]> notified = Collections.synchronizedList(new ArrayList<>());
    /** When set, the next notification throws, as the stack's call may when the central has just gone. */
    public static volatile boolean failNextNotify;

    @Implements(BluetoothGatt.class)
    public static class RecordingGatt extends ShadowBluetoothGatt {
        @Override
        public boolean writeIncomingCharacteristic(BluetoothGattCharacteristic characteristic) {
            written.add(characteristic.getValue().clone());
            return super.writeIncomingCharacteristic(characteristic);
        }
    }

    @Implements(BluetoothGattServer.class)
    public static class NotifyingGattServer extends ShadowBluetoothGattServer {
        @Implementation
        protected boolean notifyCharacteristicChanged(BluetoothDevice device,
                BluetoothGattCharacteristic characteristic, boolean confirm) {
            if (failNextNotify) {
                failNextNotify = false;
                throw new IllegalStateException("central gone");
            }
            notified.add(characteristic.getValue().clone());
            new Handler(Looper.getMainLooper()).post(() -> getGattServerCallback().onNotificationSent(device, 0));
            return true;
        }
    }
}
