package com.ralrirex.connectedmesh.lib.central;

import com.ralrirex.connectedmesh.lib.util.PlLog;

import java.util.ArrayList;

/**
 * Posted by scheduleReconnect() to retry the connection with the same payload size and
 * characteristic lists.
 */
final class ConnectRetryTask implements Runnable {
    private CentralBleService owner;
    private int payloadSize;
    private ArrayList writeUuids;
    private ArrayList notifyUuids;
    private ArrayList readUuids;

    ConnectRetryTask(CentralBleService owner, int payloadSize, ArrayList writeUuids, ArrayList notifyUuids, ArrayList readUuids) {
        this.owner = owner;
        this.payloadSize = payloadSize;
        this.writeUuids = writeUuids;
        this.notifyUuids = notifyUuids;
        this.readUuids = readUuids;
    }

    @Override
    public final void run() {
        PlLog.d(CentralBleService.TAG, "call connect_internal " + owner.retriesLeft);
        // Uses the device current at run time, not the one at scheduling time.
        owner.connectInternal(owner.device, payloadSize, writeUuids, notifyUuids, readUuids);
    }
}
