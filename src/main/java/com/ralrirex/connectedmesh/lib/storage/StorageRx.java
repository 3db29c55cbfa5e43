/*
 * Decodes storage replies that arrive from mesh devices or by address, and routes them on.
 * handleStorageList parses a device's list of stored ids and versions and queues fetches in
 * StoragePingCheck. handleStoreResult settles pending store commands in StorageResend.
 * handleDataPacket saves fetched values and version info in StorageManager2, and handleMeshAck
 * saves mesh items confirmed for the phone. Every handler returns at once unless StorageManager
 * reports persistent storage.
 */
package com.ralrirex.connectedmesh.lib.storage;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.List;

public final class StorageRx
{
    private static final String TAG = "StorageRx";
    private static StorageRx instance = new StorageRx();

    public static StorageRx getInstance()
    {
        return instance;
    }

    public static void handleStorageList(final DeviceBean bean, byte[] data, String address)
    {
        if (!StorageManager.getInstance().isPersistent()) {
            return;
        }

        // A source is required. When both are given, a non-empty address string is used before the
        // bean.
        if (address.length() == 0 && bean == null) {
            PlLog.w(TAG, "null dev");
            return;
        }

        // A null list clears the device's local entry instead of queuing anything.
        if (data == null) {
            PlLog.w(TAG, "ping clear device dev " + (address.length() != 0 ? address : bean.btAddrStr));
            StorageManager.clearEntry(address.length() == 0 ? bean.btAddrStr : address);
            return;
        } else if (data.length % 3 != 0) {
            PlLog.w(TAG, "length err " + data.length);
            return;
        }

        List<StoragePingCheck.ItemVersion> deviceItems = new ArrayList<>();
        List<StoragePingCheck.ItemVersion> meshItems = new ArrayList<>();

        // Each entry is 3 bytes: storage id followed by a 16-bit version
        for(int pos = 0; pos < data.length; pos += 3) {
            StoragePingCheck.ItemVersion item = new StoragePingCheck.ItemVersion();
            item.id = data[pos] & 255;
            item.version = Util.byte2short(data, pos + 1);
            // Ids 0 and 1 are device items and 2 to 6 are mesh items; any other id is dropped.
            // Example: a 6-byte list yields two entries, at offsets 0 and 3.
            if (data[pos] == 0 || 1 == data[pos]) {
                deviceItems.add(item);
            } else if (2 <= data[pos] && 6 >= data[pos]) {
                meshItems.add(item);
            }
        }

        // When the source is only an address string, just the device items are queued, with a
        // virtual address derived from the address itself; mesh items need a bean.
        if (address.length() != 0) {
            StoragePingCheck.getInstance().addDevice(address, Util.byte2HexStr(Util.hexStringToBytesInv(address)), deviceItems);
        } else {
            StoragePingCheck.getInstance().addDevice(bean.btAddrStr, Util.byte2HexStr(bean.vAddr), deviceItems);
            // The parent's mesh list is stored before addMeshItems runs, because addMeshItems
            // removes entries from the list it is given and setRemoteItems has already copied
            // them.
            if (Util.byte2int(bean.vAddr) == MeshService.getInstance().getParentVaddr()) {
                StoragePingCheck.getInstance().setRemoteItems(meshItems);
            }

            StoragePingCheck.getInstance().addMeshItems(bean.btAddrStr, Util.byte2HexStr(bean.vAddr), meshItems);
        }

    }

    public static void handleStoreResult(final DeviceBean bean, byte[] data, String address)
    {
        // At least 15 bytes are required; the item data kept for a result with no pending command
        // starts at offset 14.
        if (data == null || 15 > data.length || (bean == null && address.length() == 0)) {
            return;
        } else if (!StorageManager.getInstance().isPersistent()) {
            return;
        }

        byte[] vaddr;
        if (bean != null) {
            address = bean.btAddrStr;
            vaddr = new byte[4];
            // A 4-byte copy of the bean's virtual address; without a bean it is derived from the
            // address string.
            System.arraycopy(bean.vAddr, 0, vaddr, 0, 4);
        } else {
            vaddr = Util.hexStringToBytesInv(address);
        }

        int sid = data[1] & 255;
        int type = data[2] & 255;
        // Only device ids 0 and 1 are handled; results for higher ids are ignored here.
        if (1 >= sid) {
            StorageResend.ResendCommand command = StorageResend.getInstance().findCommand(address, sid);
            // A status byte of 0 is success.
            if (data[0] == 0) {
                PlLog.w(TAG, "store device ok:" + address + ", sid:" + sid + ", resend " + (command == null ? "" : "dev"));
                // With a pending command, success clears it, saves and reports 0. Without one, it
                // stores the data from offset 14, the unsigned version at offset 4 and the int at
                // offset 6, then reports 2.
                if (command != null) {
                    StorageResend.getInstance().updateCommand(false, command);
                    StorageManager2.getInstance().save();
                    if (MeshService.getInstance().mCallback != null) {
                        MeshService.getInstance().mCallback.onDeviceStorageSetResult(0, address, sid, type);
                    }
                } else {
                    StorageManager2.getInstance().putDeviceItem(address, sid, type, Util.byte2HexStr(data, 14, data.length));
                    StorageManager2.getInstance().onDeviceVersion(address, sid, Util.byte2short(data, 4) & 0xffff, Util.byte2int(data, 6));
                    if (MeshService.getInstance().mCallback != null) {
                        MeshService.getInstance().mCallback.onDeviceStorageSetResult(2, address, sid, type);
                    }
                }
            } else if (command != null) {
                // First failure triggers a read-back; a second one is reported
                if (command.retryCount == 0) {
                    PlLog.w(TAG, "store device fail, try get:" + address + ", data:" + sid);
                    ++command.retryCount;
                    StorageManager.requestGetByName(vaddr, address, sid);
                } else {
                    StorageResend.getInstance().updateCommand(false, command);
                    if (MeshService.getInstance().mCallback != null) {
                        MeshService.getInstance().mCallback.onDeviceStorageSetResult(1, address, sid, type);
                    }
                }
            }
        }

    }

    public static void handleDataPacket(final DeviceBean bean, byte[] data, String address)
    {
        if (!StorageManager.getInstance().isPersistent()) {
            return;
        } else if ((bean != null || address.length() != 0) && data != null && 2 <= data.length) {
            byte[] vaddr;
            if (bean != null) {
                address = bean.btAddrStr;
                vaddr = new byte[4];
                System.arraycopy(bean.vAddr, 0, vaddr, 0, 4);
            } else {
                vaddr = Util.hexStringToBytesInv(address);
            }

            int sid = data[1] & 255;
            PlLog.w(TAG, "dataHandler addr:" + address + ", data:" + Util.byte2HexStr(data));
            // Status 0 carries item values; status 1 with at least 12 bytes carries version info;
            // anything else is ignored.
            if (data[0] == 0) {
                // Reported as not successful, which only re-arms StoragePingCheck's timer if this
                // is its head item; it does not complete the item.
                StoragePingCheck.getInstance().onPingResult(address, sid, false);
                int length;
                int type;
                // Entries: length byte (type plus value), type byte, value
                for(int pos = 2; data.length - pos >= 3; pos += length - 1) {
                    length = data[pos++] & 255;
                    type = data[pos++] & 255;
                    // length counts the type byte, so the value is length - 1 bytes; a length
                    // below 2, or a value running past the packet, stops parsing. Example: bytes
                    // 03 11 AA BB give type 17 with value AA BB, and pos then moves past BB.
                    if (2 > length || length - 1 > data.length - pos) {
                        break;
                    }

                    // Type 17 on sid 0 is logged as hex; every other value is logged as UTF-8
                    // text.
                    if (17 != type || sid != 0) {
                        PlLog.w(TAG, "[" + sid + "] [" + type + "] " + Util.FromUtf8(data, pos, pos + length - 1));
                    } else {
                        PlLog.w(TAG, "[" + sid + "] [" + type + "] " + Util.byte2HexStr(data, pos, pos + length - 1));
                    }

                    // Sids 0 and 1 go to the device store under this address, and 2 to 6 go to the
                    // mesh store with head byte -128; higher sids are only logged.
                    if (1 >= sid) {
                        StorageManager2.getInstance().putDeviceItem(address, sid, type, Util.byte2HexStr(data, pos, pos + length - 1));
                    } else if (6 >= sid) {
                        StorageManager2.getInstance().putMeshItem((byte) -128, sid, type, Util.byte2HexStr(data, pos, pos + length - 1));
                    }
                }

            } else if (data[0] == 1 && 12 <= data.length) {
                // The version is read unsigned from offset 2 and an int from offset 4. Mesh
                // versions also carry the virtual address, with -1 as the type.
                if (1 >= sid) {
                    StorageManager2.getInstance().onDeviceVersion(address, sid, 0xffff & Util.byte2short(data, 2), Util.byte2int(data, 4));
                } else if (6 >= sid) {
                    StorageManager2.getInstance().onMeshVersion(address, vaddr, sid, -1, Util.byte2short(data, 2) & 0xffff, Util.byte2int(data, 4));
                }

            }
        }
    }

    public static void handleMeshAck(byte[] data)
    {
        if (!StorageManager.getInstance().isPersistent()) {
            return;
        }

        // Layout: sid, type, head byte, version at offset 3, checksum at 5, value from offset 13.
        // The result is recorded under "phone" with no virtual address.
        if (data != null && 13 <= data.length) {
            int sid = data[0] & 255;
            int type = data[1] & 255;
            byte head = data[2];
            int version = Util.byte2short2int(data, 3);
            int checksum = Util.byte2int(data, 5);
            StorageManager2.getInstance().putMeshItem(head, sid, type, Util.byte2HexStr(data, 13, data.length));
            StorageManager2.getInstance().onMeshVersion("phone", null, sid, type, version, checksum);
        }
    }
}
