package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.ralrirex.connectedmesh.lib.storage.StorageManager;
import com.ralrirex.connectedmesh.lib.storage.StoragePingCheck;
import com.ralrirex.connectedmesh.lib.util.Util;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** P22: storage records sent with storageSet/storageGet, the device's storage status and output frames. */
public class StorageJobsTest extends MeshTestBase {
    static final byte[] NODE = {0x01, 0x00, 0x00, 0x00};
    static final int CRC_AB = 0x30694C07, CRC_G0 = 0xD838FB91; // CRC-32 of "AB" and "G0"

    /** A unit status frame from the node: opcode and parameters, the source a vaddr (4 bytes) or MAC (6). */
    void status(byte[] src, int opcode, byte[] params) {
        deviceNotifies(concat(bytes(0x03), NODE, bytes(0x20, 0, 1, 0, 0, src.length == 4 ? 1 : 2), src,
                bytes(opcode, 0), params));
    }

    /** A version report (storage output, first byte 1) for one sid. */
    void version(int sid, int ver, int crc) {
        byte[] p = bytes(1, sid, ver, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        Util.int2byte(crc, p, 4);
        status(NODE, 104, p);
    }

    private int marks;

    /**
     * The parameters of every unit frame with this opcode the phone wrote, each with its destination
     * first. A marker frame (opcode 0x7F) is written and awaited first, so all frames before it are in.
     */
    List<byte[]> sent(int opcode) {
        MeshFunc.getInstance().sendProfileFrame(NODE, (short) 1, (short) 0x7F, new byte[0], 0, false, 0);
        marks++;
        for (long end = System.currentTimeMillis() + 3000; frames(0x7F).size() < marks && System.currentTimeMillis() < end; ) sleep(5);
        return frames(opcode);
    }

    static List<byte[]> frames(int opcode) {
        List<byte[]> found = new ArrayList<>();
        for (byte[] w : awaitWritten(0)) {
            if (w.length >= 17 && w[0] == 3 && w[5] == 0x20 && w[10] == 1 && w[15] == opcode && w[16] == 0) {
                found.add(concat(Arrays.copyOfRange(w, 1, 5), Arrays.copyOfRange(w, 17, w.length)));
            }
        }
        return found;
    }

    static byte[] last(List<byte[]> frames) {
        return frames.get(frames.size() - 1);
    }

    /** A set frame's parameters without its send time (bytes 9-12): destination, sid, vid, op, version, crc, data. */
    static byte[] setFrame(byte[] f) {
        return concat(Arrays.copyOfRange(f, 0, 13), Arrays.copyOfRange(f, 17, f.length));
    }

    static byte[] set(byte[] dst, int sid, int vid, int op, int ver, int crc, byte[] data) {
        byte[] b = concat(dst, bytes(sid, vid, op, ver, ver >> 8, 0, 0, 0, 0), data);
        Util.int2byte(crc, b, dst.length + 5);
        return b;
    }

    /** Joins, takes vaddr 5 (so NODE is the parent) and switches persistent storage on. */
    void joinPersistent() {
        joinAsCentral();
        deviceNotifies(bytes(0x01, 0x0A, 0x05, 0, 0, 0));
        StorageManager.getInstance().updateCache(true, "s.json", null);
    }

    /** The node answers a ping with its basic TLV and its storage list (TLV 12). */
    void pingStatus(byte[] storageList) {
        pingStatus(NODE, DEVICE_MAC, storageList);
    }

    /** The same answer from the node at vaddr src with this MAC. */
    void pingStatus(byte[] src, String mac, byte[] storageList) {
        byte[] basic = concat(bytes(16, 0, 0x34, 0x12, 1, 0, 0x22, 0x11, 0x44, 0x33), macBytes(mac), bytes(1));
        status(src, 4, concat(basic, bytes(storageList.length + 1, 12), storageList));
    }

    @Test
    public void storageSetAndGetFramesAndTheDeviceStatusReachTheStore() throws Exception {
        assertEquals(Util.PL_MESH_NOT_JOINED, mesh.storageSet(NODE, (byte) 1, (byte) 2, (byte) 0x80, (short) 3, CRC_AB, bytes(0x41, 0x42), (byte) 1));
        joinAsCentral();
        int[] opcodes = {0x66, 0x65, 0x6D};
        for (int step = 0; step < 3; step++) {
            assertEquals(Util.PL_OK, mesh.storageSet(NODE, (byte) 1, (byte) 2, (byte) 0x80, (short) 3, CRC_AB, bytes(0x41, 0x42), (byte) step));
            assertArrayEquals(set(NODE, 1, 2, 0x80, 3, CRC_AB, bytes(0x41, 0x42)), setFrame(last(sent(opcodes[step]))));
        }
        mesh.storageGet(NODE, (byte) 1, (byte) 1, (byte) 10);
        assertArrayEquals(concat(NODE, bytes(1, 1, 10)), last(sent(0x64)));

        byte[] stored = concat(bytes(0, 1, 2, 0x80, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0), bytes(0x41, 0x42));
        Util.int2byte(CRC_AB, stored, 6);
        status(macBytes(DEVICE_MAC), 103, stored);
        assertEquals(0, calls("onDeviceStorageSetResult").size()); // storage not persistent: ignored

        StorageManager.getInstance().updateCache(true, "s.json", null);
        status(macBytes(DEVICE_MAC), 103, stored);
        assertArrayEquals(new Object[]{2, DEVICE_MAC, 1, 2}, last("onDeviceStorageSetResult"));
        assertEquals("AB", StorageManager.getGroupList(DEVICE_MAC).get(0).name);
        String file = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "ralrirex/storage/s.json").toPath()));
        assertTrue(file, file.contains("\"version\":3") && file.contains("\"data\":\"4142\""));
    }

    @Test
    public void aTruncatedStorageFileOpensAsEmptyStorage() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "ralrirex/storage");
        dir.mkdirs();
        Files.write(new File(dir, "s.json").toPath(), "{\"meshRecords\":[{\"sid\":2,\"ver".getBytes());
        joinPersistent();
        assertEquals(0, StorageManager.getDeviceNames().size());
        StorageManager.getInstance().storeBroadcast((byte) 0x80, (byte) 0, bytes(0x47, 0x30));
        assertEquals("G0", StorageManager.getDeviceNames().get(0).name);
    }

    @Test
    public void deviceRecordIsAckedOrReadBackCheckedAndResentOnce() {
        joinPersistent();
        pingStatus(new byte[0]);
        StorageManager.getInstance().storeValue(NODE, DEVICE_MAC, bytes(0x41, 0x42));
        assertArrayEquals(set(NODE, 0, 0, 0x80, 1, CRC_AB, bytes(0x41, 0x42)), setFrame(last(sent(0x6D))));
        byte[] ok = bytes(0, 0, 0, 0x80, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x41, 0x42);
        status(NODE, 103, ok);
        assertArrayEquals(new Object[]{0, DEVICE_MAC, 0, 0}, last("onDeviceStorageSetResult"));

        // version 2 fails: the record is read back, and resent only when the device's CRC matches its items
        StorageManager.getInstance().storeValue(NODE, DEVICE_MAC, bytes(0x43, 0x44));
        ok[0] = 1;
        status(NODE, 103, ok);
        assertArrayEquals(concat(NODE, bytes(1, 0, 10)), last(sent(0x64)));
        status(NODE, 104, bytes(0, 0, 3, 0, 0x41, 0x42));
        int setFrames = sent(0x6D).size();
        version(0, 1, CRC_G0);
        assertEquals(setFrames, sent(0x6D).size());
        version(0, 1, CRC_AB);
        assertArrayEquals(set(NODE, 0, 0, 0x80, 2, 0xEB3C8BB0, bytes(0x43, 0x44)), setFrame(last(sent(0x6D))));
        status(NODE, 103, ok);
        assertArrayEquals(new Object[]{1, DEVICE_MAC, 0, 0}, last("onDeviceStorageSetResult"));
    }

    @Test
    public void meshEntryIsCheckedAtTheParentAndResentWhenTheParentIsBehind() {
        joinPersistent();
        StorageManager.getInstance().storeBroadcast((byte) 0x80, (byte) 0, bytes(0x47, 0x30));
        assertArrayEquals(set(MeshService.broadcast_addr, 2, 0, 0x80, 1, CRC_G0, bytes(0x47, 0x30)), setFrame(last(sent(0x66))));
        assertArrayEquals(new Object[]{1, -1, -1}, last("onMeshStorageSetResult")); // no parent known

        pingStatus(bytes(2, 1, 0));
        StorageManager.getInstance().storeBroadcast((byte) 0x80, (byte) 0, bytes(0x47, 0x30));
        assertArrayEquals(concat(NODE, bytes(0, 2, 10)), last(sent(0x64)));
        version(2, 2, CRC_G0);
        assertArrayEquals(new Object[]{0, 2, -1}, last("onMeshStorageSetResult"));
        version(2, 2, CRC_AB);
        assertArrayEquals(new Object[]{1, 2, -1}, last("onMeshStorageSetResult"));

        int gets = sent(0x64).size();
        version(2, 1, CRC_G0); // the parent is behind: header, every item, then a new read
        List<byte[]> sets = sent(0x66);
        assertArrayEquals(set(NODE, 2, 0, 0x82, 0, 0, new byte[0]), setFrame(sets.get(sets.size() - 2)));
        assertArrayEquals(set(NODE, 2, 0, 0x80, 3, CRC_G0, bytes(0x47, 0x30)), setFrame(last(sets)));
        assertEquals(gets + 1, sent(0x64).size());

        // another phone's mesh set reaches this one as a storage set (0x66): stored, result 2
        byte[] ack = set(new byte[0], 3, 7, 0x80, 4, CRC_AB, bytes(0x41, 0x42));
        status(NODE, 0x66, concat(Arrays.copyOfRange(ack, 0, 9), new byte[4], bytes(0x41, 0x42)));
        assertArrayEquals(new Object[]{2, 3, 7}, last("onMeshStorageSetResult"));
    }

    @Test
    public void meshEntriesAreStoredAtTheirIndex() {
        joinPersistent();
        // device names 0 to 127 go to table 2, 128 and up to table 3, each at its own index
        StorageManager.getInstance().storeBroadcast((byte) 0x80, (byte) 5, bytes(0x47, 0x30));
        assertArrayEquals(set(MeshService.broadcast_addr, 2, 5, 0x80, 1, CRC_G0, bytes(0x47, 0x30)), setFrame(last(sent(0x66))));
        StorageManager.getInstance().storeBroadcast((byte) 0x80, (byte) 0x85, bytes(0x41, 0x42));
        assertArrayEquals(set(MeshService.broadcast_addr, 3, 0x85, 0x80, 1, CRC_AB, bytes(0x41, 0x42)), setFrame(last(sent(0x66))));
        List<StorageManager.NamedEntry> names = StorageManager.getDeviceNames();
        assertEquals(Arrays.asList(5, "G0", 0x85, "AB"), Arrays.asList(names.get(0).id, names.get(0).name, names.get(1).id, names.get(1).name));

        // a low-power device comes back with the group and level it was stored with
        StorageManager.getInstance().setLowpowerDevice((byte) 0x80, DEVICE_MAC, (short) 0x0102, (byte) 3, (byte) 4, (short) 5, (short) 6, (byte) 7, bytes(0x4C));
        StorageManager.DeviceEntry lp = StorageManager.getDeviceList().get(0);
        assertEquals(Arrays.asList(DEVICE_MAC, 0x0102, 3, 7, "L"), Arrays.asList(lp.address, lp.group, lp.level, lp.flags, lp.name));
    }

    @Test
    public void pingCheckFetchesNewerItemsRetriesAndReportsProgress() {
        joinAsCentral();
        StoragePingCheck.getInstance().start();
        assertEquals(0, calls("onStorageUpdate").size()); // not persistent: nothing to check
        deviceNotifies(bytes(0x01, 0x0A, 0x05, 0, 0, 0));
        StorageManager.getInstance().updateCache(true, "s.json", null);

        deviceNotifies(bytes(0x01, 0x02, 0, 0, 0, 0, 0, 0, 1, 0)); // one device in the mesh
        pingStatus(bytes(0, 2, 0, 2, 1, 0)); // all devices have answered: the check starts
        assertEquals(Arrays.asList((Object) 0), firstArgs("onStorageUpdate"));
        assertArrayEquals(concat(NODE, bytes(1, 0, 10)), last(sent(0x64)));
        status(NODE, 104, bytes(0, 0, 3, 0, 0x41, 0x42));
        version(0, 2, CRC_AB);
        assertArrayEquals(concat(NODE, bytes(1, 2, 10)), last(sent(0x64)));
        int gets = sent(0x64).size();
        idleFor(15000);
        assertEquals(gets + 3, sent(0x64).size()); // the unanswered request is repeated three times
        idleFor(5000);
        assertEquals(Arrays.asList((Object) 0, 2, 1), firstArgs("onStorageUpdate"));

        pingStatus(bytes(0, 2, 0, 2, 1, 0)); // sid 0 is held at version 2 now; sid 2 is still missing
        assertArrayEquals(concat(NODE, bytes(1, 2, 10)), last(sent(0x64)));
        assertEquals(gets + 4, sent(0x64).size());
        idleFor(5000);
        assertEquals(gets + 5, sent(0x64).size()); // an item given up earlier leaves the next one its retries
    }

    @Test
    public void pingCheckOfManyDevicesAsksEachDeviceWhenTheBroadcastGetIsUnanswered() {
        joinPersistent();
        deviceNotifies(bytes(0x01, 0x02, 0, 0, 0, 0, 0, 0, 11, 0)); // eleven devices in the mesh
        for (int i = 1; i <= 11; i++) pingStatus(bytes(i, 0, 0, 0), String.format("F0:AC:D7:00:00:%02X", i), bytes(0, 1, 0));
        assertArrayEquals(concat(MeshService.broadcast_addr, bytes(1, 0, 10)), last(sent(0x64))); // one get for every device's sid 0
        idleFor(5000);
        assertArrayEquals(concat(NODE, bytes(1, 0, 10)), last(sent(0x64)));
    }
}
