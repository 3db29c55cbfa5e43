/*
 * Keeps a local copy of mesh storage tables in StorageManager2 and pushes each change to the mesh
 * through MeshService.storageSet. Writers bump the table version and find the record for a table.
 * They then set, add or remove the data item for an index, recompute the record CRC and send the
 * version and CRC with the data; per-device writes also register a resend command with
 * StorageResend. Mesh-wide writers then call storeToParent, which sends a storage get to the
 * parent or to another node that supports storage. Readers decode the hex strings held in data
 * items into names, keys, device entries or theme values.
 */
package com.ralrirex.connectedmesh.lib.storage;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * A single instance is created eagerly and reached through getInstance; most operations are
 * static, and the persistent flag is the only instance state.
 */
public final class StorageManager {
    /**
     * Index and decoded UTF-8 text from one data item, as returned by the name and group listers;
     * id is the lister's index, which getNameList sets to the stored slot minus one.
     */
    public static final class NamedEntry {
        public int id;
        public String name;
    }

    /**
     * Decoded low-power device record; getDeviceList fills address, group, level, flags and name,
     * and leaves code, pid and appId at 0.
     */
    public static final class DeviceEntry {
        public String address;
        public int code;
        public int pid;
        public int appId;
        public int level;
        public int group;
        public int flags;
        public String name;
    }

    private static final String TAG = "Storage";

    private static int SET_TYPE_MESH = 0;
    private static int SET_TYPE_GROUP = 1;
    private static int SET_TYPE_UNICAST = 2;
    private static byte OP_SET = (byte) 0x80;
    private static byte OP_DELETE = (byte) 0x81;
    private static byte OP_QUERY = (byte) 0x82;
    private static int SLOT_SIZE = 0x07;
    private static int TBL_OFFSET = 0x00;
    private static int TBL_GROUP = 0x01;
    private static int TBL_MESH = 0x02;
    private static byte STORAGE_TYPE_DEV_NAME = 0x00;
    private static byte STORAGE_TYPE_DEV_GROUP = 0x01;
    private static byte STORAGE_TYPE_MESH_NAME = 0x02;
    private static byte STORAGE_TYPE_MESH_NAME_EXT = 0x03;
    private static byte STORAGE_TYPE_DEV_MESH = 0x04;
    private static byte STORAGE_TYPE_DEV_MESH_STARTUP = 0x05;
    private static byte STORAGE_TYPE_LOWPOWER_DEV = 0x06;
    private static byte SLOT_DEV_NAME = 0x00;
    private static byte SLOT_NAME_LIST = 0x01;
    private static byte SLOT_DEV_KEY = 0x11;
    private static byte SLOT_DEV_TOKEN = 0x12;
    private static byte SLOT_LOWPOWER_DEV = 0x00;
    private static byte SLOT_DEV_THEME = (byte) 0xC8;
    private static byte STORAGE_VALUE_OFFLINE = 0x00;
    private static byte STORAGE_VALUE_ONLINE = 0x01;

    public static StorageManager getInstance() {
        return instance;
    }

    private static StorageManager instance = new StorageManager();

    private boolean bPersistent = false;

    /**
     * When persistent is false only the flag changes and no file is opened.
     */
    public void updateCache(boolean persistent, String fileName, String folder) {
        bPersistent = persistent;
        if (persistent) {
            StorageManager2.getInstance().open(fileName, folder);
        }
    }

    public final boolean isPersistent() {
        return bPersistent;
    }

    public static void clearEntry(String address) {
        StorageManager2.getInstance().clear(address);
    }

    private static void clearAll() {
        StorageManager2.getInstance().clear();
    }

    private static void save() {
        StorageManager2.getInstance().save();
    }

    public final void storeValue(byte[] vaddr, String address, byte[] data) {
        // Writes the slot at TBL_OFFSET, the same slot getStringValue reads through TBL_OFFSET +
        // SLOT_DEV_NAME.
        storeRecord(vaddr, address, STORAGE_TYPE_DEV_NAME, TBL_OFFSET, OP_SET, data, true);
    }

    private void storeAfter(byte[] vaddr, String address, byte after, byte[] data) {
        // The slot is after + 1, so after = 3 writes slot 4, which getNameList returns with id 3.
        storeRecord(vaddr, address, STORAGE_TYPE_DEV_NAME, TBL_OFFSET + after + 1, OP_SET, data, true);
    }

    /**
     * Key and token sit in slots SLOT_DEV_KEY and SLOT_DEV_TOKEN of the device-name table and are
     * read back as raw bytes by getKeyBytes and getTokenBytes.
     */
    private void storeKeyRecord(byte[] vaddr, String address, byte[] data) {
        storeRecord(vaddr, address, STORAGE_TYPE_DEV_NAME, SLOT_DEV_KEY, OP_SET, data, true);
    }

    private void storeTokenRecord(byte[] vaddr, String address, byte[] data) {
        storeRecord(vaddr, address, STORAGE_TYPE_DEV_NAME, SLOT_DEV_TOKEN, OP_SET, data, true);
    }

    private void storeGroupEntry(byte[] vaddr, String address, int slot, byte[] data) {
        storeRecord(vaddr, address, STORAGE_TYPE_DEV_GROUP, slot, OP_SET, data, true);
    }

    /**
     * Updates the local copy of a per-device table and sends the change to vaddr. The version is
     * bumped first, even when no record is held locally. crc stays -1 unless a record is found and
     * operation is OP_SET or OP_DELETE, so any other operation, or a table not yet held, is sent
     * with crc -1 and the new version.
     */
    public static void storeRecord(byte[] vaddr, String address, int table, int indexValue, byte operation, byte[] data, boolean notify) {
        int version = StorageManager2.getInstance().bumpVersion(address, table);
        // The index is masked to 0..255, so a negative byte such as (byte) 0xC8 becomes slot 200,
        // matching how vid is stored.
        int index = indexValue & 0xFF;

        int crc = -1;
        StorageManager2 storageManager = StorageManager2.getInstance();
        StorageManager2.StorageRecord record = storageManager.findRecord(address, table);
        StorageManager2.DataItem item = storageManager.findDataItem(address, table, index & 0xFF);
        if (record != null) {
            if (OP_SET == operation) {
                // An existing item has its hex data replaced in place; otherwise a new item with
                // this vid is appended.
                if (item != null) { //set
                    item.data = Util.byte2HexStr(data);
                } else { //add
                    StorageManager2.DataItem newItem = new StorageManager2.DataItem();
                    newItem.vid = index & 0xFF;
                    newItem.data = Util.byte2HexStr(data);
                    record.items.add(newItem);
                }
                // The CRC is recomputed after the change, so the value that is sent covers the
                // updated items.
                record.crc = StorageManager2.computeCrc(record);
                crc = record.crc;
            } else if (OP_DELETE == operation) { //remove
                // Deleting an index that is not present leaves the items unchanged, but the CRC is
                // still recomputed and sent.
                if (item != null) {
                    for (int i = 0; i < record.items.size(); ++i) {
                        if (index == record.items.get(i).vid) {
                            record.items.remove(i);
                            break;
                        }
                    }
                }
                record.crc = StorageManager2.computeCrc(record);
                crc = record.crc;
            }
        }

        // With notify, a ResendCommand starting at retryCount 0 and carrying the same table,
        // index, operation and hex data is handed to StorageResend before the set is sent.
        if (notify) {
            StorageResend.ResendCommand command = new StorageResend.ResendCommand();
            command.address = address;
            command.sid = table;
            command.vaddrHex = Util.byte2HexStr(vaddr);
            command.vid = index & 0xFF;
            command.retryCount = 0;
            command.operation = operation;
            command.data = Util.byte2HexStr(data);
            StorageResend.getInstance().updateCommand(true, command);
        }
        // The version is narrowed to short, and the table and index to byte; the last argument is
        // 2 here and 0 in storeMeshEntry.
        MeshService.getInstance().storageSet(vaddr, (byte)table, (byte)index, operation, (short)version, crc, data, (byte) 2);
    }

    public final void storeBroadcast(byte operation, byte index, byte[] data) {
        // Indices of 128 and up go to the extended table, the same split getDeviceNames reads.
        int table = (index&0xFF) >= 128 ? STORAGE_TYPE_MESH_NAME_EXT : STORAGE_TYPE_MESH_NAME;
        storeMeshEntry(MeshService.broadcast_addr, table, index & 0xFF, operation, data, (byte) 0);
        // The get to a storage node is issued only after storeMeshEntry has updated the local copy
        // and sent the set.
        storeToParent(table);
    }

    private void storeAddressed(byte operation, byte index, byte[] data) {
        // Addressed entries split the same way: indices below 128 go to STORAGE_TYPE_DEV_MESH and
        // 128 and up to STORAGE_TYPE_DEV_MESH_STARTUP, the tables getLocalNames reads.
        int table = (index&0xFF) >= 128 ? STORAGE_TYPE_DEV_MESH_STARTUP : STORAGE_TYPE_DEV_MESH;
        storeMeshEntry(MeshService.broadcast_addr, table, index & 0xFF, operation, data, (byte) 0);
        storeToParent(table);
    }

    /**
     * Stores one low-power device in STORAGE_TYPE_LOWPOWER_DEV at a slot from 0 to 199. The value
     * 200 marks no slot chosen while searching and is also SLOT_DEV_THEME, so items at 200 and
     * above are skipped when matching addresses. A slot already holding the same address is
     * reused; otherwise the lowest free slot is taken.
     */
    public final void setLowpowerDevice(byte operation, String address, short group, byte level, byte zone, short major, short minor, byte vid, byte[] name) {
        int slot = 200;

        StorageManager2.StorageRecord record = StorageManager2.getInstance().findMeshRecord(STORAGE_TYPE_LOWPOWER_DEV);
        if (record != null) {
            // reuse the slot already holding this address, else take the first free one
            for (int i = 0; i < record.items.size(); ++i) {
                if (200 > record.items.get(i).vid) {
                    // The address goes through the same byte reversal used to build the buffer
                    // below, so its 12 hex characters line up with the first 6 stored bytes.
                    String btaddr = Util.byte2HexStr(Util.hexStringToBytesInv(address));
                    if (btaddr.equalsIgnoreCase(record.items.get(i).data.substring(0, 12))) {
                        PlLog.d("StorageManager", "lowpower match " + address + ", vid: " + record.items.get(i).vid);
                        slot = record.items.get(i).vid;
                        break;
                    }
                }
            }

            if (slot == 200) {
                // First-free search: with items at vids 0, 1 and 3, the scan picks slot 2.
                for (int i = 0; i < 200; ++i) {
                    boolean find = false;
                    for (int j = 0; j < record.items.size(); ++j) {
                        if (i == record.items.get(j).vid) {
                            find = true;
                            break;
                        }
                    }
                    if (!find) {
                        slot = i;
                        break;
                    }
                }
            }
        } else {
            // With no local record yet, slot 0 is used.
            slot = 0;
        }

        if ((name != null) && (0 != name.length)) {
            // Layout: bytes 0-5 hold the address, 6-7 group, 8 level, 9 zone, 10-11 major, 12-13
            // minor and 14 vid, with the name from byte 15 on. A 4-byte name gives a 19-byte
            // buffer. getDeviceList decodes the same offsets.
            byte[] buffer = new byte[15 + name.length];
            byte[] btaddr = Util.hexStringToBytesInv(address);
            System.arraycopy(btaddr, 0, buffer, 0, 6);
            Util.short2byte(group, buffer, 6);
            buffer[8] = level;
            buffer[9] = zone;
            Util.short2byte(major, buffer, 10);
            Util.short2byte(minor, buffer, 12);
            buffer[14] = vid;
            System.arraycopy(name, 0, buffer, 15, name.length);

            storeMeshEntry(MeshService.broadcast_addr, STORAGE_TYPE_LOWPOWER_DEV, slot, operation, buffer, (byte) 0);
            storeToParent(STORAGE_TYPE_LOWPOWER_DEV);
        } else {
            // A null or empty name stores nothing and issues no get.
            PlLog.e(TAG, "setLowpowerDevice name null");
        }
    }

    /**
     * The theme is 3 bytes at SLOT_DEV_THEME, a short index followed by one value byte; getTheme
     * reads bytes 0-1 and getThemeFlag reads byte 2.
     */
    private void storeTheme(byte operation, short index, byte value) {
        int table = STORAGE_TYPE_LOWPOWER_DEV;
        int slot = SLOT_DEV_THEME;
        byte[] data = new byte[3];
        Util.short2byte(index, data, 0);
        data[2] = value;
        storeMeshEntry(MeshService.broadcast_addr, table, slot, operation, data, (byte) 0);
        storeToParent(table);
    }

    /**
     * Sends a storage get for table to the parent if the parent supports storage, otherwise to the
     * first device in API_get_list that does. If the parent bean is missing, or no supporting
     * device is found, the callback receives onMeshStorageSetResult(1, -1, -1) instead.
     */
    private void storeToParent(int table) {
        byte[] vaddr = new byte[4];
        int parentVaddr = MeshService.getInstance().getParentVaddr();
        // The parent vaddr is packed into 4 bytes with Util.int2byte so its DeviceBean can be
        // looked up.
        Util.int2byte(parentVaddr, vaddr, 0);
        DeviceBean bean = MeshService.getInstance().getDeviceBean(vaddr);
        if (null != bean) {
            if (bean.supportStorage) {
                requestGet(vaddr, bean.btAddrStr, table);
            } else {
                List<DeviceBean> list = MeshService.getInstance().API_get_list();
                boolean supported = false;
                for (int i = 0; i < list.size(); ++i) {
                    if (list.get(i).supportStorage) {
                        requestGet(list.get(i).vAddr, list.get(i).btAddrStr, table);
                        supported = true;
                        break;
                    }
                }
                if (!supported) {
                    PlLog.e(TAG, "get supportStorage err");
                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onMeshStorageSetResult(1, -1, -1);
                    }
                }
            }
        } else {
            PlLog.e(TAG, "get parent err");
            if (null != MeshService.getInstance().mCallback) {
                MeshService.getInstance().mCallback.onMeshStorageSetResult(1, -1, -1);
            }
        }
    }

    /**
     * Does the same local update as storeRecord, but on mesh-wide tables through findMeshRecord
     * and bumpMeshVersion, with no resend command and a final storageSet argument of 0. The
     * version is bumped even when no record is held, and crc is sent as -1 in that case.
     */
    public static void storeMeshEntry(byte[] vaddr, int table, int indexValue, byte operation, byte[] data, byte encrypted) {
        int version = StorageManager2.getInstance().bumpMeshVersion(table);
        int index = indexValue & 0xFF;

        int crc = -1;
        StorageManager2.StorageRecord record = StorageManager2.getInstance().findMeshRecord(table);
        StorageManager2.DataItem item = StorageManager2.getInstance().findMeshDataItem(table, index & 0xFF);
        if (record != null) {
            if (OP_SET == operation) {
                if (item != null) { //set
                    item.data = Util.byte2HexStr(data);
                } else { //add
                    StorageManager2.DataItem newItem = new StorageManager2.DataItem();
                    newItem.vid = index & 0xFF;
                    newItem.data = Util.byte2HexStr(data);
                    record.items.add(newItem);
                }
                record.crc = StorageManager2.computeCrc(record);
                crc = record.crc;
            } else if (OP_DELETE == operation) { //remove
                if (item != null) {
                    for (int i = 0; i < record.items.size(); ++i) {
                        if (index == record.items.get(i).vid) {
                            record.items.remove(i);
                            break;
                        }
                    }
                }
                record.crc = StorageManager2.computeCrc(record);
                crc = record.crc;
            }
        }

        PlLog.d(TAG, "storeMesh " + table + ", " + index + ", " + operation + ", " + version);
        MeshService.getInstance().storageSet(vaddr, (byte)table, (byte)index, operation, (short)version, crc, data, (byte) 0);
    }

    /**
     * The pending target in StorageResend.pendingMesh is filled with the address, table and vaddr
     * before storageGet is called.
     */
    public static void requestGet(byte[] vaddr, String address, int table) {
        StorageResend.getInstance().pendingMesh.address = address;
        StorageResend.getInstance().pendingMesh.sid = table;
        StorageResend.getInstance().pendingMesh.vaddrHex = Util.byte2HexStr(vaddr);
        MeshService.getInstance().storageGet(vaddr, (byte)table, (byte) 0, (byte) 10);
    }

    public static void requestGetByName(byte[] vaddr, String address, int table) {
        // Tables 0 and 1 (STORAGE_TYPE_DEV_NAME and STORAGE_TYPE_DEV_GROUP) are per-device and
        // cleared by address; higher tables are mesh-wide. Unlike requestGet, this clears the
        // local copy before the get is sent.
        if (STORAGE_TYPE_DEV_GROUP >= table) {
            StorageManager2.getInstance().removeDeviceSlot(address, table);
        } else {
            StorageManager2.getInstance().removeMeshSlot(table);
        }
        MeshService.getInstance().storageGet(vaddr, (byte)table, (byte) 1, (byte) 10);
    }

    /**
     * A missing item yields "", so the listers never store a null name.
     */
    private static String readString(StorageManager2.DataItem item) {
        String name = "";
        if (null != item) {
            byte[] nameByte = Util.hexStringToBytes(item.data);
            name = Util.FromUtf8(nameByte);
        }
        return name;
    }

    public final String getStringValue(String address) {
        return readString(StorageManager2.getInstance().findDataItem(address, STORAGE_TYPE_DEV_NAME, TBL_OFFSET + SLOT_DEV_NAME));
    }

    public static List<NamedEntry> getNameList(String address) {
        List<NamedEntry> list = new ArrayList<>();
        StorageManager2 storageManager = StorageManager2.getInstance();
        // Reads slots 1 to 16; id is the slot minus one, matching the after + 1 in storeAfter.
        for (int i = 0; i < 16; ++i) {
            StorageManager2.DataItem item = storageManager.findDataItem(address, STORAGE_TYPE_DEV_NAME, TBL_OFFSET + i + 1);
            if (null != item) {
                NamedEntry e = new NamedEntry();
                e.id = i;
                e.name = readString(item);
                list.add(e);
            }
        }
        return list;
    }

    public static byte[] getKeyBytes(String address) {
        StorageManager2.DataItem item = StorageManager2.getInstance().findDataItem(address, STORAGE_TYPE_DEV_NAME, SLOT_DEV_KEY & 0xFF);
        byte[] keyBytes = null;
        if (null != item) {
            keyBytes = Util.hexStringToBytes(item.data);
        }
        return keyBytes;
    }

    private static byte[] getTokenBytes(String address) {
        StorageManager2.DataItem item = StorageManager2.getInstance().findDataItem(address, STORAGE_TYPE_DEV_NAME, SLOT_DEV_TOKEN & 0xFF);
        byte[] tokenBytes = null;
        if (null != item) {
            tokenBytes = Util.hexStringToBytes(item.data);
        }
        return tokenBytes;
    }

    public static List<NamedEntry> getGroupList(String address) {
        List<NamedEntry> list = new ArrayList<>();
        StorageManager2 storageManager = StorageManager2.getInstance();
        // Reads group table slots 0 to 31; id equals the slot.
        for (int i = 0; i < 0x20; ++i) {
            StorageManager2.DataItem item = storageManager.findDataItem(address, STORAGE_TYPE_DEV_GROUP, i);
            if (null != item) {
                NamedEntry e = new NamedEntry();
                e.id = i;
                e.name = readString(item);
                list.add(e);
            }
        }
        return list;
    }

    public static List<NamedEntry> getDeviceNames() {
        List<NamedEntry> list = new ArrayList<>();
        StorageManager2 storageManager = StorageManager2.getInstance();
        // Reads all 256 indices, 0-127 from STORAGE_TYPE_MESH_NAME and 128-255 from
        // STORAGE_TYPE_MESH_NAME_EXT, the split that storeBroadcast writes.
        for (int i = 0; i < 0x100; ++i) {
            int type = STORAGE_TYPE_MESH_NAME;
            if (i >= 128) {
                type = STORAGE_TYPE_MESH_NAME_EXT;
            }
            StorageManager2.DataItem item = storageManager.findMeshDataItem(type, i);
            if (null != item) {
                NamedEntry e = new NamedEntry();
                e.id = i;
                byte[] nameByte = Util.hexStringToBytes(item.data);
                e.name = Util.FromUtf8(nameByte);
                list.add(e);
            }
        }
        return list;
    }

    public static List<NamedEntry> getLocalNames() {
        List<NamedEntry> list = new ArrayList<>();
        StorageManager2 storageManager2 = StorageManager2.getInstance();
        // Indices 0-127 come from STORAGE_TYPE_DEV_MESH and 128-255 from
        // STORAGE_TYPE_DEV_MESH_STARTUP, the split that storeAddressed writes.
        for (int i = 0; i < 0x100; ++i) {
            int type = STORAGE_TYPE_DEV_MESH;
            if (i >= 128) {
                type = STORAGE_TYPE_DEV_MESH_STARTUP;
            }
            StorageManager2.DataItem item = storageManager2.findMeshDataItem(type, i);
            if (null != item) {
                NamedEntry e = new NamedEntry();
                e.id = i;
                byte[] nameByte = Util.hexStringToBytes(item.data);
                e.name = Util.FromUtf8(nameByte);
                list.add(e);
            }
        }
        return list;
    }

    public static List<DeviceEntry> getDeviceList() {
        List<DeviceEntry> list = new ArrayList<>();
        StorageManager2 storageManager = StorageManager2.getInstance();
        // Only slots 0-199 are read, so the theme item at SLOT_DEV_THEME is never decoded as a
        // device.
        for (int i = 0; i < 200; ++i) {
            StorageManager2.DataItem item = storageManager.findMeshDataItem(STORAGE_TYPE_LOWPOWER_DEV, i);
            if (null != item) {
                DeviceEntry e = new DeviceEntry();

                byte[] buffer = Util.hexStringToBytes(item.data);
                // An item needs at least 16 bytes, the 15-byte header plus one name byte. The
                // first shorter item ends the whole scan, so devices in later slots are not
                // returned.
                if (16 > buffer.length) {
                    break;
                }
                e.address = Util.byte2BtAddr(buffer, 0, 6);
                e.group = Util.byte2short(buffer, 6);
                // Level and flags are signed bytes, so a stored 0x80 reads as -128.
                e.level = buffer[8];
                Util.byte2short(buffer, 10);
                Util.byte2short(buffer, 12);
                e.flags = buffer[14];
                e.name = Util.FromUtf8(buffer, 15, buffer.length);
                list.add(e);
            }
        }
        return list;
    }

    public static int getTheme() {
        int theme = -1;
        StorageManager2.DataItem item = StorageManager2.getInstance().findMeshDataItem(STORAGE_TYPE_LOWPOWER_DEV, SLOT_DEV_THEME);
        // At least 4 hex characters, meaning 2 bytes, are needed; otherwise -1 is returned and the
        // data length or "null" is logged.
        if (null != item && 4 <= item.data.length()) {
            byte[] themeBytes = Util.hexStringToBytes(item.data);
            theme = Util.byte2short(themeBytes, 0);
        } else {
            PlLog.e(TAG, String.valueOf((item != null) ? item.data.length() : "null"));
        }
        return theme;
    }

    public static int getThemeFlag() {
        int themeFlag = -1;
        StorageManager2.DataItem item = StorageManager2.getInstance().findMeshDataItem(STORAGE_TYPE_LOWPOWER_DEV, SLOT_DEV_THEME);
        // Six hex characters are needed for the 3 bytes. Byte 2 is signed, so a stored 0xFF also
        // returns -1, the same value as a missing item.
        if (null != item && 6 <= item.data.length()) {
            byte[] themeBytes = Util.hexStringToBytes(item.data);
            themeFlag = themeBytes[2];
        } else {
            PlLog.e(TAG, String.valueOf((item != null) ? item.data.length() : "null"));
        }
        return themeFlag;
    }
}
