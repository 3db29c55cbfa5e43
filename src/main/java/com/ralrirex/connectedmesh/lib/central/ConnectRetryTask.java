/*
 * Delayed reconnect posted by CentralBleService.scheduleReconnect. It keeps the payload size and
 * UUID lists it was given and, when run, calls connectInternal for the owner's device as it is at
 * that moment. The lists are the owner's live fields, which connectInternal copies before
 * clearing.
 */
package com.ralrirex.connectedmesh.lib.central;

import com.ralrirex.connectedmesh.lib.util.PlLog;

import java.util.ArrayList;
import java.util.UUID;

final class ConnectRetryTask implements Runnable {
    private CentralBleService owner;
    private int payloadSize;
    private ArrayList<UUID> writeUuids;
    private ArrayList<UUID> notifyUuids;
    private ArrayList<UUID> readUuids;

    ConnectRetryTask(CentralBleService owner, int payloadSize, ArrayList<UUID> writeUuids, ArrayList<UUID> notifyUuids, ArrayList<UUID> readUuids) {
        this.owner = owner;
        this.payloadSize = payloadSize;
        this.writeUuids = writeUuids;
        this.notifyUuids = notifyUuids;
        this.readUuids = readUuids;
    }

    @Override
    public final void run() {
        PlLog.d(CentralBleService.TAG, "call connect_internal " + owner.retriesLeft);
        owner.connectInternal(owner.device, payloadSize, writeUuids, notifyUuids, readUuids);
    }
}
