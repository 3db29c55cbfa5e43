/*
 * Turns the platform's GATT callbacks for the owner's connection into its setup sequence and
 * listener status events. A connect posts service discovery. Discovery matches the wanted UUIDs
 * and drops the link if any wanted group is missing; otherwise it enables notifications one
 * characteristic per descriptor-write callback, then requests the MTU, whose result reports status
 * 2. A drop closes the gatt and either schedules a retry or reports a final status, depending on
 * owner.appStatus, retriesLeft and connectRequested. Write callbacks release the owner's write
 * pipeline.
 */
package com.ralrirex.connectedmesh.lib.central;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.TestLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.UUID;

/**
 * This is the GATT event handler
 */

final class GattEventHandler extends BluetoothGattCallback {
    final CentralBleService owner;

    GattEventHandler(CentralBleService owner) {
        this.owner = owner;
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        PlLog.d(CentralBleService.TAG, "connection status = " + status + ", newState = " + newState + ", " + owner.appStatus + " " + owner.retriesLeft);

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Discover the GATT services first
            CentralBleService.mHandler.postDelayed(owner.discoverTask, 100);
            // Status 0 is reported as soon as the link is up, before discovery has run.
            owner.connectionState = 0;
            if (owner.listener != null)
                owner.listener.onStatusChanged(gatt.getDevice().getAddress(), 0);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Gracefully disconnect and close the gatt object
            owner.cancelMtuRetry();
            // Pending discovery and MTU retries are cancelled so they never act on the closed
            // handle. The cache refresh and close free the platform object, and releasePermits
            // wakes any writers blocked on the semaphore.
            CentralBleService.mHandler.removeCallbacks(owner.discoverTask);
            CentralBleService.refreshGatt(gatt);
            gatt.close();
            owner.gatt = null;
            owner.connectionState = 1;

            owner.releasePermits();

            // Notify the upper layer of the disconnect
            if (owner.appStatus == 0) {
                // Trace with the default budget of 8: each of the first eight drops while the link
                // is wanted schedules a retry, lowering retriesLeft, and reports 5. The ninth drop
                // finds 0 and reports 6 while connectRequested is still true. After setup both are
                // cleared, so a later drop reports 1 without retrying.
                if (owner.retriesLeft > 0) {
                    owner.scheduleReconnect(owner.mtu - 3, owner.writeUuids,
                            owner.notifyUuids, owner.readUuids);
                    if (owner.listener != null)
                        owner.listener.onStatusChanged(gatt.getDevice().getAddress(),
                                5);
                } else {
                    if (owner.connectRequested && owner.retriesLeft == 0) {
                        PlLog.e(CentralBleService.TAG, "PL_BLE_STATUS_CONNECTION_FAIL "
                                + gatt.getDevice().getAddress());
                        if (owner.listener != null)
                            owner.listener.onStatusChanged(gatt.getDevice().getAddress(),
                                    6);
                    } else {
                        if (owner.listener != null)
                            owner.listener.onStatusChanged(gatt.getDevice().getAddress(),
                                    1);
                    }
                }
            } else {
                PlLog.d(CentralBleService.TAG, "PL_BLE_STATUS_DISCONNECTED "
                        + gatt.getDevice().getAddress());

                if (owner.listener != null)
                    owner.listener.onStatusChanged(gatt.getDevice().getAddress(),
                            1);
            }
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        PlLog.d(CentralBleService.TAG, "onServicesDiscovered: status = " + status);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            PlLog.e(CentralBleService.TAG, "service call# " + status);

            owner.disconnect();
        } else {
            // Rebuilt on every discovery, so indices from an earlier connection never carry over.
            owner.notifyCharacteristics.clear();
            ArrayList<UUID> real_w_uuids = new ArrayList<>();
            ArrayList<UUID> real_r_uuids = new ArrayList<>();
            ArrayList<UUID> real_n_uuids = new ArrayList<>();
            for (BluetoothGattService gatt_service : gatt.getServices()) {
                for (BluetoothGattCharacteristic gatt_char : gatt_service.getCharacteristics()) {

                    // UUIDs are compared by string form. A UUID present in several services is
                    // added once per match, so the real_ lists can hold duplicates.
                    for (int i = 0; i < owner.writeUuids.size(); i++) {
                        if (owner.writeUuids.get(i).toString().equals(gatt_char.getUuid().toString())) {
                            real_w_uuids.add(owner.writeUuids.get(i));
                        }
                    }
                    for (int i = 0; i < owner.readUuids.size(); i++) {
                        if (owner.readUuids.get(i).toString().equals(gatt_char.getUuid().toString())) {
                            real_r_uuids.add(owner.readUuids.get(i));
                        }
                    }
                    for (int i = 0; i < owner.notifyUuids.size(); i++) {
                        // The UUID_NOTIFY_LP characteristic counts only inside the UUID_SERVICE_LP
                        // service; every other notify UUID matches in any service.
                        if ((!Util.UUID_NOTIFY_LP.toString().equals(owner.notifyUuids.get(i).toString())
                                || Util.UUID_SERVICE_LP.toString().equals(gatt_service.getUuid().toString()))
                                && owner.notifyUuids.get(i).toString().equals(gatt_char.getUuid().toString())) {

                            owner.notifyCharacteristics.add(gatt_char);
                            real_n_uuids.add(owner.notifyUuids.get(i));
                        }
                    }
                }
            }
            // Each group that was asked for needs at least one match; an empty request list never
            // fails this check. On failure, status 3 is reported, the whole service table is
            // logged, and the link is dropped through disconnect, which sets appStatus to 1 so no
            // retry follows.
            if ((owner.writeUuids.size() > 0 && real_w_uuids.size() == 0)
                    || (owner.readUuids.size() > 0 && real_r_uuids.size() == 0)
                    || (owner.notifyUuids.size() > 0 && real_n_uuids.size() == 0)) {
                if (owner.listener != null)
                    owner.listener.onStatusChanged(gatt.getDevice().getAddress(),
                            3);

                PlLog.e(CentralBleService.TAG, "write " + real_w_uuids.size() + "/" + owner.writeUuids.size()
                        + ", read:" + real_r_uuids.size() + "/" + owner.readUuids.size()
                        + ", notify:" + real_n_uuids.size() + "/" + owner.notifyUuids.size()
                        + ", disconnect");

                for (BluetoothGattService gatt_service : gatt.getServices()) {
                    PlLog.w(CentralBleService.TAG, "serv " + gatt_service.getUuid().toString());
                    for (BluetoothGattCharacteristic gatt_char : gatt_service.getCharacteristics()) {
                        PlLog.w(CentralBleService.TAG, "char " + gatt_char.getUuid().toString());
                    }
                }

                owner.disconnect();
            } else {
                if (owner.listener != null)
                    owner.listener.onCharacteristicsFound(real_w_uuids, real_r_uuids, real_n_uuids);
                // Enumerate over the notification characteristics
                owner.notifyIndex = 0;

                // Notifications are enabled one at a time, with onDescriptorWrite starting the
                // next, because Android's GATT client accepts only one pending operation.
                if (owner.notifyCharacteristics.size() > 0) {
                    // Start the notification value update process
                    owner.enableNotification(owner.notifyCharacteristics.get(owner.notifyIndex));
                } else {
                    // Notify the upper layers of the Gatt discovery
                    owner.connectionState = 2;

                    // With no notifications to set up, the connection is complete here, and
                    // retries are switched off so later drops are not retried.
                    owner.retriesLeft = 0;
                    owner.connectRequested = false;

                    // Request a higher MTU value
                    owner.requestMtu();
                }
            }
        }
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        PlLog.d(CentralBleService.TAG, "recv data:" + Util.byte2HexStr_haspace(characteristic.getValue()));

        // Payloads whose first byte is 6 are also copied to the test log. Every payload goes to
        // the listener unchanged.
        if (characteristic.getValue().length > 0 && 6 == characteristic.getValue()[0]) {
            TestLog.writeData(MeshService.getInstance().test_func, "#  #   recv " + Util.byte2HexStr_haspace(characteristic.getValue()));
        }

        if (owner.listener != null)
            owner.listener.onDataReceived(characteristic.getValue());
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                      int status) {
        // The write status is not checked, so success and failure both let the next queued write
        // proceed.
        if (owner.listener != null)
            owner.writeQueue.getFirst();

        // Update the processing of writes
        owner.completeWrite();
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                     int status) {
        // Read results are only logged and never forwarded.
        PlLog.d(CentralBleService.TAG, "onCharacteristicRead " + status);
    }

    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        owner.cancelMtuRetry();
        // Converts the negotiated ATT MTU to payload size for the listener, e.g. 247 becomes 244;
        // owner.mtu keeps the requested value.
        mtu = mtu - 3;
        PlLog.d(CentralBleService.TAG, "onMtuChanged " + mtu);
        // The write queue is reset and statuses are reported only when a listener is set.
        if (owner.listener != null) {
            // Reset the write queue
            owner.clearWriteQueue();

            // Inform the upper layers of the connection update
            owner.listener.onMtuChanged(mtu);
            owner.listener.onStatusChanged(gatt.getDevice().getAddress(),
                    2);
        }
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                  int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Increment the notification index
            owner.notifyIndex++;
            // Trace with two notify characteristics: discovery enables index 0, the first success
            // moves to 1 and enables it, and the second moves to 2, which ends the loop and starts
            // MTU negotiation.
            if (owner.notifyIndex < owner.notifyCharacteristics.size()) {
                // Start the notification value update process
                owner.enableNotification(owner.notifyCharacteristics.get(owner.notifyIndex));
            } else {
                owner.connectionState = 2;
                owner.retriesLeft = 0;
                owner.connectRequested = false;

                // Request a higher MTU value
                owner.requestMtu();
            }
        } else {
            // A failed descriptor write reports 4, and the disconnect runs 200 ms later on
            // mHandler rather than inside this callback.
            PlLog.e(CentralBleService.TAG, "onDescriptorWrite NOTIFY_ERR " + status);
            // Something went wrong, disconnect
            if (owner.listener != null)
                owner.listener.onStatusChanged(gatt.getDevice().getAddress(),
                        4);
            CentralBleService.mHandler.postDelayed(new DisconnectTask(this), 200);
        }
    }

}
