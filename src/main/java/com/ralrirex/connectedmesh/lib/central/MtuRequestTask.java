/*
 * Asks the owner's open gatt for owner.mtu when run, and does nothing if the link is already gone.
 */
package com.ralrirex.connectedmesh.lib.central;

final class MtuRequestTask implements Runnable {
    private CentralBleService owner;

    MtuRequestTask(CentralBleService owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (owner.gatt != null) {
            owner.gatt.requestMtu(owner.mtu);
        }
    }
}
