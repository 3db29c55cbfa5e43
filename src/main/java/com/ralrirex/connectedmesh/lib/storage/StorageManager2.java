/*
 * Keeps one in-memory store of hex-encoded data items, grouped into numbered slots (sid) both per
 * device and for the mesh as a whole, and persists it as JSON in a single file. open loads the
 * file into data, the bump, set, put and remove methods edit the slot lists in memory, and save
 * rewrites the whole file; most of those methods do not save on their own. Each slot carries a
 * version and a checksum over its items; the set methods recompute that checksum, and the two
 * version handlers compare an incoming version and checksum with the local slot before adopting
 * the version, saving and notifying StoragePingCheck, StorageResend or the MeshService callback.
 * All state lives in the one shared instance, so the directory and file name chosen by open apply
 * to every later save and clear.
 */
package com.ralrirex.connectedmesh.lib.storage;

import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.Checksum;
import com.ralrirex.connectedmesh.lib.util.FileUtil;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StorageManager2 {

    /**
     * Created eagerly, so getInstance returns this same object on every call.
     */
    private static StorageManager2 instance = new StorageManager2();
    private static final String TAG = "StorageManager";

    /**
     * Ends with a separator because fileName is appended to it directly when building the file
     * path.
     */
    private String storageDir = Environment.getExternalStorageDirectory() +
        File.separator + "ralrirex" + File.separator + "storage" + File.separator;
    /**
     * Empty until open runs, so a save before open targets the directory path itself rather than a
     * file.
     */
    private String fileName = "";


    /**
     * serializeNulls makes Gson write null fields, such as an item whose data is null, as JSON
     * null instead of omitting them.
     */
    private Gson gson = new GsonBuilder().serializeNulls().create();
    /**
     * Starts as an empty store, so lookups return null or empty results rather than failing before
     * open is called.
     */
    private StorageData data = new StorageData();

    public static StorageManager2 getInstance() {
        return instance;
    }


    /**
     * Chooses the directory, creates it if needed, reads the file if it exists and replaces data
     * with the parsed content; whatever was held in memory before is discarded.
     */
    public void open(String fileName, String folder) {
        String json = "";

        if (folder != null && folder.length() != 0) {
            // The folder replaces the default directory as given and is joined to fileName without
            // a separator, so it must end with one, e.g. "/sdcard/x/" + "a.json".
            storageDir = folder;
        }

        File dir = new File(storageDir);
        if (!dir.exists()) {
            // The result of mkdirs is not checked; if the directory cannot be made, the file read
            // is skipped and a later save ends in its exception handler.
            dir.mkdirs();
        }
        if ((new File(storageDir + fileName)).exists()) {
            try {
                json = FileUtil.readFile(storageDir + fileName);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        PlLog.d(TAG, "read " + json);
        this.fileName = fileName;
        // Parsing "" gives null, so a missing or unreadable file falls back to empty storage, as
        // do malformed JSON and JSON without meshRecords.
        try {
            data = gson.fromJson(json,StorageData.class);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            data = null;
        }
        if (data == null || data.meshRecords == null) {
            data = new StorageData();
        }
    }

    private void logAll() {
        // Sorting is in place, so it also reorders the device list that the next save writes out,
        // by ascending deviceId.
        Collections.sort(data.deviceEntries);
        for (int i = 0; i < data.deviceEntries.size(); ++i) {
            String dev = "";
            for (int j = 0; j < data.deviceEntries.get(i).records.size(); ++j) {
                dev += data.deviceEntries.get(i).records.get(j).sid + ", " +
                        data.deviceEntries.get(i).records.get(j).version + ", ";
                for (int k = 0; k < data.deviceEntries.get(i).records.get(j).items.size(); ++k) {
                    dev += "[" + data.deviceEntries.get(i).records.get(j).items.get(k).vid + ", " +
                            data.deviceEntries.get(i).records.get(j).items.get(k).data + "] ";
                }
            }
            PlLog.d(TAG, "dev " + data.deviceEntries.get(i).deviceId + ", " + dev);
        }

        for (int i = 0; i < data.meshRecords.size(); ++i) {
            String str = "";
            str += data.meshRecords.get(i).sid + ", ";
            for (int j = 0; j < data.meshRecords.get(i).items.size(); ++j) {
                str += data.meshRecords.get(i).items.get(j).vid + ", " +
                        data.meshRecords.get(i).items.get(j).data;
            }
            PlLog.d(TAG, "mesh " + str);
        }
    }

    /**
     * Deletes the file and resets memory to an empty store without writing a new file; the next
     * save recreates it.
     */
    public void clear() {
        if ((new File(storageDir + fileName)).exists()) {
            File file = new File(storageDir + fileName);
            if (file.exists()) {
                file.delete();
            }
        }
        data = new StorageData();
    }

    /**
     * Removes only the first entry whose deviceId matches and saves only when one was found; an
     * unknown deviceId leaves both memory and file untouched.
     */
    public void clear(String deviceId) {
        for (int i = 0; i < data.deviceEntries.size(); ++i) {
            if (data.deviceEntries.get(i).deviceId.equals(deviceId)) {
                data.deviceEntries.remove(i);
                save();
                break;
            }
        }
    }

    /**
     * Serializes the whole store and overwrites the file; any failure is printed and not passed to
     * the caller. The JSON is produced a second time just for the log line.
     */
    public void save() {

        FileOutputStream fileOut;

        try {
            String filePath = storageDir + fileName;

            String json = gson.toJson(data,StorageData.class);
            File file = new File(filePath);
            fileOut = new FileOutputStream(file);
            // getBytes uses the platform default charset.
            fileOut.write(json.getBytes());
            fileOut.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        PlLog.d(TAG, "save " + gson.toJson(data,StorageData.class));
    }

    /**
     * Returns the slot's new version. An existing slot goes from, say, 4 to 5; a missing slot is
     * created with version 1, and so is the device entry if none exists. Nothing is saved here.
     */
    public int bumpVersion(String deviceId, int sid) {
        StorageRecord record = findRecord(deviceId, sid);

        if (record != null) {
            ++record.version;
            return record.version;
        } else {
            StorageRecord newRecord = new StorageRecord();
            newRecord.sid = sid;
            newRecord.version = 1;
            List<StorageRecord> recordList = getDeviceRecords(deviceId);
            if (recordList == null) {
                DeviceEntry entry = new DeviceEntry();
                entry.deviceId = deviceId;
                entry.records.add(newRecord);
                data.deviceEntries.add(entry);
            } else {
                recordList.add(newRecord);
            }
            return 1;
        }
    }

    /**
     * Applies one set or delete to a device slot that must already exist and returns its new
     * checksum, or -1 when the slot is missing or the operation code is neither 0x80 nor 0x81.
     */
    public int setDeviceData(String deviceId, int sid, byte operation, int vid, byte[] bytes) {
        StorageRecord r = findRecord(deviceId, sid);
        // Keeps only the low byte so stored vids stay in 0..255, e.g. -1 becomes 255 and 300
        // becomes 44.
        vid &= 0xff;

        DataItem item = findDataItem(deviceId, sid, vid);
        // The slot must have been created first, for example by bumpVersion or putDeviceItem.
        if (r == null) {
            return -1;
        }
        // 0x80 stores the bytes as a hex string, replacing the item with the same vid or appending
        // a new one.
        if ((byte)0x80 == operation) {
            if (item != null) {
                item.data = Util.byte2HexStr(bytes);
            }
            else {
                DataItem dataItem = new DataItem();
                dataItem.vid = vid;
                dataItem.data = Util.byte2HexStr(bytes);
                r.items.add(dataItem);
            }
        }
        else if ((byte)0x81 == operation) {
            // 0x81 removes the item with this vid; if no such item exists, the items are unchanged
            // but the checksum is still recomputed and returned.
            if (item != null) {
                for (int i = 0; i < r.items.size(); ++i) {
                    if (vid == r.items.get(i).vid) {
                        r.items.remove(i);
                        break;
                    }
                }
            }
        } else {
            return -1;
        }
        // computeCrc also sorts the items by vid, so after this call the list order is by vid.
        r.crc = computeCrc(r);
        return r.crc;

    }

    /**
     * Finds the mesh slot with this sid and increments its version, or appends a new slot at
     * version 1; returns the resulting version without saving.
     */
    public int bumpMeshVersion(int sid) {
        for (int i = 0; i < data.meshRecords.size(); ++i) {
            if (data.meshRecords.get(i).sid == sid) {
                ++data.meshRecords.get(i).version;
                return data.meshRecords.get(i).version;
            }
        }

        StorageRecord record = new StorageRecord();
        record.sid = sid;
        record.version = 1;
        data.meshRecords.add(record);

        return 1;
    }

    /**
     * Same set and delete rules and return values as setDeviceData, applied to a mesh slot instead
     * of a device slot.
     */
    public int setMeshData(int sid, byte operation, int vid, byte[] bytes) {
        StorageRecord r = findMeshRecord(sid);
        vid &= 0xff;

        DataItem item = findMeshDataItem(sid, vid);
        if (r == null) {
            return -1;
        }

        if ((byte)0x80 == operation) {
            if (item != null) {
                item.data = Util.byte2HexStr(bytes);
            } else {
                DataItem dataItem = new DataItem();
                dataItem.vid = vid;
                dataItem.data = Util.byte2HexStr(bytes);
                r.items.add(dataItem);
            }
        }

        else if ((byte)0x81 == operation) {
            if (item != null) {
                for (int i = 0; i < r.items.size(); ++i) {
                    if (vid == r.items.get(i).vid) {
                        r.items.remove(i);
                        break;
                    }
                }
            }
        }
        else {
            return -1;
        }
        r.crc = computeCrc(r);
        return r.crc;
    }

    // Returns the vid in mesh slot 6 already bound to this MAC, else the first free vid below 200.
    public int findVid(String mac, int sid) {

        // The lookup always uses mesh slot 6; when that slot does not exist, 0 is returned at
        // once.
        StorageRecord r = findMeshRecord(6);
        if (r == null) {
            return 0;
        }

        for (int i = 0; i < r.items.size(); ++i) {
            // Only items with vid below 200 are matched, and only the first 12 hex characters of
            // their data, i.e. 6 bytes, are compared.
            if (200 > r.items.get(i).vid) {
                // The MAC goes through Util.hexStringToBytesInv and then byte2HexStr so that it
                // has the same hex form as the stored data; the comparison ignores case.
                String macHex = Util.byte2HexStr(Util.hexStringToBytesInv(mac));

                if (macHex.equalsIgnoreCase(r.items.get(i).data.substring(0,12))) {
                    PlLog.d(TAG, "lowpower match " + mac + ", vid: " + r.items.get(i).vid);
                    return r.items.get(i).vid;
                }
            }
        }

        // With no MAC match, the lowest vid from 0 to 199 not used by any item is returned; items
        // with vids 0, 1 and 3 give 2.
        for (int i = 0; i < 200; ++i) {
            boolean exist = false;
            for (int j = 0; j < r.items.size(); ++j) {
                if (i == r.items.get(j).vid) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                return i;
            }
        }

        // Returned when every vid from 0 to 199 is taken.
        return 200;
    }

    /**
     * Removes the first slot with this sid from the device's list; the device must already have an
     * entry, since rs is used without a null check.
     */
    private void removeSlot(String deviceId, int sid) {

        List<StorageRecord> rs = getDeviceRecords(deviceId);
        for (int i = 0; i < rs.size(); ++i) {
            if (rs.get(i).sid == sid) {
                rs.remove(i);
                break;
            }
        }
    }

    /**
     * Stores one hex item in a device slot, creating the device entry or slot as needed; an
     * existing item with the same vid has its data replaced. Nothing is saved and the checksum is
     * not updated.
     */
    public void putDeviceItem(String deviceId, int sid, int vid, String hexData) {
        List<StorageRecord> rs = getDeviceRecords(deviceId);
        StorageRecord r = findRecord(deviceId, sid);

        vid &= 0xff;
        StorageRecord newRecord = new StorageRecord();
        DataItem newItem = new DataItem();
        newItem.vid = vid;
        newItem.data = hexData;
        newRecord.sid = sid;
        // New slots start at version 0 and keep the default checksum 0 until a set method or
        // computeCrc runs on them.
        newRecord.version = 0;
        newRecord.items.add(newItem);

        if (rs == null) {
            DeviceEntry entry = new DeviceEntry();
            entry.deviceId = deviceId;
            entry.records.add(newRecord);
            data.deviceEntries.add(entry);
        } else {
            if (r == null) {
                rs.add(newRecord);
            } else {
                for (int i = 0; i < r.items.size(); ++i) {
                    if (r.items.get(i).vid == vid) {
                        r.items.get(i).data = hexData;
                        // Returning here leaves newRecord and newItem unused; only the existing
                        // item's data changes.
                        return;
                    }
                }
                r.items.add(newItem);
            }
        }

    }

    /**
     * Applies a set (0x80) or delete (0x81) to a mesh slot without recomputing the checksum or
     * saving; any other operation code does nothing.
     */
    public void putMeshItem(byte operation, int sid, int vid, String hexData) {
        DataItem item = new DataItem();
        StorageRecord r = findMeshRecord(sid);
        vid &= 0xff;
        item.vid = vid;
        item.data = hexData;

        if ((byte)0x80 == operation) {
            // A set on a missing slot creates it at version 0 holding just this item.
            if (r == null) {
                StorageRecord newRecord = new StorageRecord();
                newRecord.sid = sid;
                newRecord.version = 0;
                newRecord.items.add(item);
                data.meshRecords.add(newRecord);
            } else {
                for (int i = 0; i < r.items.size(); ++i) {
                    if (r.items.get(i).vid == vid) {
                        r.items.get(i).data = hexData;
                        return;
                    }
                }
                r.items.add(item);
            }
        } else if ((byte)0x81 == operation) {
            // A delete on a missing slot or an absent vid does nothing.
            if (r != null) {
                // del item with vid
                for (int i = 0; i < r.items.size(); ++i) {
                    if (r.items.get(i).vid == vid) {
                        PlLog.d(TAG, "meshDataGot del " + vid);
                        r.items.remove(i);
                        return;
                    }
                }
            }
        }
    }

    // device version.
    public void onDeviceVersion(String deviceId, int sid, int ver, int crc) {
        // Handles a reported version and checksum for a device slot. A match with the local
        // checksum, at a version not below the local one, adopts the reported version, saves, and
        // reports success to StoragePingCheck and StorageResend; a version below the local one is
        // ignored.
        StorageRecord r = findRecord(deviceId, sid);

        if (r == null) {
            PlLog.d(TAG, "deviceVerGot fail null");

            // With no local slot, a reported checksum of 0 means the remote side holds no items
            // either, so it is handled like a match.
            if (0 == crc) {
                StoragePingCheck.getInstance().onPingResult(deviceId, sid, true);
                StorageResend.getInstance().resendDevice(deviceId, sid);
            }
            return;
        } else {
            if (ver >= r.version) {
                if (computeCrc(r) == crc) {
                    r.version = ver;
                    PlLog.d(TAG, "deviceVerGot crc ok");
                    save();
                    StoragePingCheck.getInstance().onPingResult(deviceId, sid, true);
                    StorageResend.getInstance().resendDevice(deviceId, sid);
                } else {
                    PlLog.d(TAG, "deviceVerGot crc fail " + computeCrc(r));

                    // The slot is looked up again only to log its items after the mismatch.
                    r = findRecord(deviceId, sid);
                    if (r != null) {
                        for (int i = 0; i < r.items.size(); ++i) {
                            PlLog.d(TAG, "[" + r.items.get(i).vid + "] " + r.items.get(i).data);
                        }
                    }
                }
            }
        }
    }

    /**
     * Mesh counterpart of onDeviceVersion; it also reports through MeshService's callback, using 2
     * when sourceMac is "phone" and 0 otherwise for success, and 1 for a checksum mismatch.
     */
    public void onMeshVersion(String sourceMac, byte[] vaddr, int sid, int vid, int ver, int crc)  {
        StorageRecord r = findMeshRecord(sid);

        if (r == null) {
            // No local slot and a checksum of 0 counts as agreement: an empty slot is created at
            // the reported version and saved.
            if (0 == crc) {
                PlLog.d(TAG, "mesh no data, sid " + sid);
                StorageRecord newRecord = new StorageRecord();
                newRecord.sid = sid;
                newRecord.version = ver;
                data.meshRecords.add(newRecord);
                save();
                if (MeshService.getInstance().mCallback != null) {
                    // The success callback is skipped while StoragePingCheck is running; the ping
                    // result is still recorded below.
                    if (!StoragePingCheck.getInstance().running) {
                        MeshService.getInstance().mCallback.onMeshStorageSetResult(sourceMac.equals("phone") ? 2 : 0, sid, vid);
                    }
                }
                StoragePingCheck.getInstance().onPingResult(sourceMac, sid, true);
            } else {
                PlLog.d(TAG, "meshVerGot fail null");
            }
        } else {
            if (ver >= r.version) {
                if (computeCrc(r) == crc) {
                    r.version = ver;

                    PlLog.d(TAG, "meshVerGot crc ok");
                    save();
                    if (MeshService.getInstance().mCallback != null) {
                        if (!StoragePingCheck.getInstance().running) {
                            MeshService.getInstance().mCallback.onMeshStorageSetResult(sourceMac.equals("phone") ? 2 : 0, sid, vid);
                        }
                    }
                    StoragePingCheck.getInstance().onPingResult(sourceMac, sid, true);
                } else {
                    PlLog.d(TAG, "meshVerGot crc err " + Integer.toHexString(crc) + ", " + r.items.size());
                    if (r.items.size() > 0) {
                        PlLog.d(TAG, r.items.get(0).data + ", " + Integer.toHexString(computeCrc(r)));
                    }

                    // Mismatches coming from the "phone" source are only logged, not reported
                    // through the callback.
                    if (MeshService.getInstance().mCallback != null && !sourceMac.equals("phone")) {
                        MeshService.getInstance().mCallback.onMeshStorageSetResult(1, sid, vid);
                    }
                }
            } else {
                PlLog.d(TAG, "meshVerGot ver err " + ver + ", " + r.version);
                // The reported version is older than the local one, so the local slot is sent
                // again to that source.
                StorageResend.getInstance().resendMesh(sourceMac, vaddr, sid);
            }
        }
    }

    /**
     * A device without an entry is ignored because removeById returns on a null list.
     */
    public void removeDeviceSlot(String deviceId, int sid) {
        List<StorageRecord> rs = getDeviceRecords(deviceId);
        removeById(rs, sid);
    }

    public void removeMeshSlot(int sid) {
        removeById(data.meshRecords, sid);
    }

    /**
     * Removes only the first slot with a matching sid; later duplicates stay.
     */
    private static void removeById(List<StorageRecord> rs, int sid) {
        if (rs == null) {
            return;
        }
        for (int i = 0; i < rs.size(); ++i) {
            if (rs.get(i).sid == sid) {
                rs.remove(i);
                break;
            }
        }
    }

    /**
     * Root of the JSON file: its field names become the top-level keys meshRecords and
     * deviceEntries.
     */
    public static class StorageData {
        List<StorageRecord> meshRecords = new ArrayList<StorageRecord>();
        List<DeviceEntry> deviceEntries = new ArrayList<DeviceEntry>();
    }

    private List<DeviceEntry> getDevices() {
        return data.deviceEntries;
    }

    /**
     * Returns the live list held in data, so changes made through it become part of the store, or
     * null when no entry has this deviceId.
     */
    public List<StorageRecord> getDeviceRecords(String deviceId) {
        for (int i = 0; i < data.deviceEntries.size(); ++i) {
            if (data.deviceEntries.get(i).deviceId.equals(deviceId)) {
                return data.deviceEntries.get(i).records;
            }
        }
        return null;
    }

    public StorageRecord findRecord(String deviceId, int sid) {
        List<StorageRecord> r = getDeviceRecords(deviceId);
        if (r == null) {
            return null;
        }

        for (int i = 0; i < r.size(); ++i) {
            if (r.get(i).sid == sid) {
                return r.get(i);
            }
        }

        return null;
    }

    /**
     * The vid is masked to 0..255 before comparing, matching how vids are stored.
     */
    public DataItem findDataItem(String deviceId, int sid, int vid) {

        StorageRecord r = findRecord(deviceId, sid);
        vid &= 0xff;
        if (r == null) {
            return null;
        }

        for (int i =0; i < r.items.size(); ++i) {
            if (r.items.get(i).vid == vid) {
                return r.items.get(i);
            }
        }

        return null;
    }

    public List<StorageRecord> getMeshRecords() {
        return data.meshRecords;
    }

    public StorageRecord findMeshRecord(int sid) {
        for (int i = 0; i < data.meshRecords.size(); ++i) {
            if (data.meshRecords.get(i).sid == sid) {
                return data.meshRecords.get(i);
            }
        }
        return null;
    }

    public DataItem findMeshDataItem(int sid, int vid) {
        StorageRecord r = findMeshRecord(sid);
        vid &= 0xff;
        if (r == null) {
            return null;
        }

        for (int i =0; i < r.items.size(); ++i) {
            if (r.items.get(i).vid == vid) {
                return r.items.get(i);
            }
        }

        return null;
    }

    /**
     * One slot: sid identifies it within its list, version is raised by bump calls or adopted from
     * the version handlers, and crc holds the last computed checksum of items.
     */
    static public final class StorageRecord {
        int sid;
        int version = 0;
        int crc;
        List<DataItem> items = new ArrayList<DataItem>();
    }

    /**
     * Entries order by deviceId using String.compareTo; compareTo casts its argument and expects
     * another DeviceEntry.
     */
    public static final class DeviceEntry implements Comparable {
        public String deviceId;
        public List<StorageRecord> records = new ArrayList<StorageRecord>();

        public  int compareTo(Object obj) {
            return this.compareIds((DeviceEntry)obj);
        }

        private int compareIds(DeviceEntry obj) {
            return deviceId.compareTo(obj.deviceId);
        }
    }

    /**
     * Items order by ascending vid; with vids masked to 0..255 the difference stays small, e.g. 3
     * - 10 = -7 puts vid 3 first.
     */
    static public final class DataItem implements Comparable {
        int vid;
        String data;

        public int compareTo(Object obj) {
            return this.compareVid((DataItem)obj);
        }

        private int compareVid(DataItem obj) {
            return vid - obj.vid;
        }
    }

    // Checksum over the record's items, sorted by vid.
    static public int computeCrc(StorageRecord record) {
        // Sorting changes the record's own list, so callers see the items reordered by vid
        // afterwards; because of the sort, two slots holding the same items in any order give the
        // same checksum.
        Checksum checksum = new Checksum();
        Collections.sort(record.items);
        for (int i = 0; i < record.items.size(); ++i) {
            // Each item's hex string is decoded and fed with its byte count, two hex characters
            // per byte, e.g. "0A0B" adds 2 bytes.
            checksum.update(Util.hexStringToBytes(record.items.get(i).data), record.items.get(i).data.length()/2);
        }
        return checksum.getValue();
    }
}
