/*
 * Holds store commands that may need to be sent again, and re-sends them. commands keeps device
 * commands keyed by address and sid; updates and lookups on it take this instance's lock, and
 * StorageRx looks entries up when a store result arrives. resendMesh repeats a whole mesh record,
 * but only for the address and sid held in pendingMesh, and clears that address once it has sent.
 */
package com.ralrirex.connectedmesh.lib.storage;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.List;

public final class StorageResend
{
    private static final String TAG = "StorageResend";
    private static StorageResend instance = new StorageResend();
    /**
     * Entries keep insertion order, so findCommand returns the oldest match for an address and sid
     * even when several vids are held.
     */
    private List<ResendCommand> commands = new ArrayList<>();
    /**
     * The only mesh resend slot. Its address starts empty, so resendMesh matches no non-empty
     * address until one is assigned.
     */
    ResendCommand pendingMesh = new ResendCommand();

    public static StorageResend getInstance()
    {
        return instance;
    }

    /**
     * Adding replaces entries with the same address, sid and vid. Removing drops only the first
     * entry with that address and sid, whatever its vid.
     */
    public final synchronized void updateCommand(boolean add, ResendCommand command)
    {
        int i;
        if (!add) {
            for(i = 0; i < this.commands.size(); ++i) {
                if (this.commands.get(i).address.equals(command.address) && this.commands.get(i).sid == command.sid) {
                    this.commands.remove(i);
                    break;
                }
            }
        } else {
            for(i = 0; i < this.commands.size(); ++i) {
                if (this.commands.get(i).address.equals(command.address) && this.commands.get(i).sid == command.sid && this.commands.get(i).vid == command.vid) {
                    this.commands.remove(i);
                }
            }

            this.commands.add(command);
        }

        PlLog.d(TAG, "addRemoveDevCmd " + add + ", " + command.address + ", " + command.sid + ", " + this.commands.size());
    }

    /**
     * Synchronized with updateCommand, so the list cannot shift during the scan. An
     * IndexOutOfBoundsException is logged and treated as not found.
     */
    public final synchronized ResendCommand findCommand(String address, int sid)
    {
        try {
            for (int i = 0; i < this.commands.size(); ++i) {
                if ((this.commands.get(i)).address.equals(address) && (this.commands.get(i)).sid == sid) {
                    return this.commands.get(i);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            PlLog.d(TAG, "getDeviceCmd exception");
        }

        return null;
    }

    /**
     * Each resend raises retryCount. StorageRx.handleStoreResult treats a non-zero count as
     * already retried, so the next failure is reported instead of read back.
     */
    public final void resendDevice(String address, int sid)
    {
        ResendCommand command = this.findCommand(address, sid);
        if (command != null) {
            PlLog.w(TAG, "reSendDevice " + address + ", " + sid);
            StorageManager.storeRecord(Util.hexStringToBytes(command.vaddrHex), command.address, command.sid, command.vid, command.operation, Util.hexStringToBytes(command.data), false);
            ++command.retryCount;
        }
    }

    public final void resendMesh(String address, byte[] vaddr, int sid)
    {
        // Only the pending pair matches. Clearing pendingMesh.address afterwards makes a repeat
        // call for the same pair do nothing until the address is assigned again.
        if (address.equals(this.pendingMesh.address) && sid == this.pendingMesh.sid) {
            PlLog.w(TAG, "reSendMesh " + address + ", " + sid);
            StorageManager2.StorageRecord record = StorageManager2.getInstance().findMeshRecord(sid);
            // The set call goes out first; then one entry is sent per stored item in record order.
            MeshService.getInstance().storageSet(vaddr, (byte)sid, (byte)0, (byte)130, (short)0, 0, null, (byte)0);

            // The last entry carries the end flag
            for(int i = 0; i < (record.items).size(); ++i) {
                if (i == (record.items).size() - 1) {
                    StorageManager.storeMeshEntry(vaddr, sid, (record.items.get(i)).vid, (byte)-128, Util.hexStringToBytes((record.items.get(i)).data), (byte)0);
                } else {
                    StorageManager.storeMeshEntry(vaddr, sid, (record.items.get(i)).vid, (byte)Util.clearBit(-128, 7), Util.hexStringToBytes((record.items.get(i)).data), (byte)0);
                }
            }

            // requestGet then asks the node for the item just written.
            StorageManager.requestGet(vaddr, address, sid);
            this.pendingMesh.address = "";
        }

    }

    /**
     * address starts as an empty string, not null; vaddrHex and data are hex strings that are
     * decoded at resend time.
     */
    public static final class ResendCommand
    {
        String address = "";
        String vaddrHex;
        int sid;
        int vid;
        byte operation;
        String data;
        int retryCount;
    }
}
