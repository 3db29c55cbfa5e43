/*
 * Calls disconnect on the service that owns the given GattEventHandler; used for delayed
 * disconnects.
 */
package com.ralrirex.connectedmesh.lib.central;

final class DisconnectTask implements Runnable {
    private GattEventHandler gattCallback;

    DisconnectTask(GattEventHandler gattCallback) {
        this.gattCallback = gattCallback;
    }

    @Override
    public final void run() {
        gattCallback.owner.disconnect();
    }
}
