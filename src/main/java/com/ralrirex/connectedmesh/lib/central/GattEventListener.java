package com.ralrirex.connectedmesh.lib.central;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Receives the GATT events of CentralBleService (through GattEventHandler).
 */
public interface GattEventListener {

    /**
     * status: 0 connected, 1 disconnected, 2 MTU negotiated (ready), 3 characteristics missing,
     * 4 notification setup failed, 5 retry scheduled, 6 retries exhausted.
     */
    void onStatusChanged(String address, int status);

    void onCharacteristicsFound(ArrayList<UUID> writeChars, ArrayList<UUID> readChars, ArrayList<UUID> notifyChars);

    /** mtu is the payload size, the ATT MTU minus 3. */
    void onMtuChanged(int mtu);

    void onDataReceived(byte[] data);
}
