/*
 * Checks the remote command path of a phone that has joined the mesh. Each API call must write one
 * frame made of 3, the node address V, 0x11 and a sub-command, the phone's own address OWN, and
 * the command's arguments. A 0x12 reply notified back from the node must then show up in the
 * node's DeviceBean fields and in the recorded callbacks. The exchange helper pairs one command
 * with its reply, so every step of the long test relies on the join made by joinWithNode at its
 * start. The second test checks that calls are refused before joining or when the address is not
 * four bytes long, and that some old answers are reset when a command goes out.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.ralrirex.connectedmesh.lib.util.DeviceBean;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** M12: the 0x11 remote commands a joined phone sends to one node, and the node's 0x12 replies. */
public class RemoteCommandJobsTest extends JoinedMeshJobsBase {
    /**
     * A six-byte tag address, used as the target of the broadcast tag find and inside the tag
     * reports the node sends.
     */
    static final byte[] TAG = macBytes("C0:00:00:00:00:01");
    static final String CHILD = "F0:AC:D7:00:00:09";

    /** The call writes the 0x11 command sub to V with tail; then the node answers with reply. */
    private void exchange(BooleanSupplier call, int sub, byte[] tail, byte[] reply) {
        // sent runs the call and returns what it wrote, which is compared whole. A null reply
        // skips the notification for commands that get no answer here, such as set_rssi and
        // setLink.
        assertArrayEquals(concat(bytes(3), V, bytes(0x11, sub), OWN, tail), sent(call));
        if (reply != null) deviceNotifies(reply);
    }

    private static byte[] reply(int sub, byte[]... tail) {
        // A reply is 3, four zero bytes, 0x12 and the sub-command, with the tail parts joined
        // after them unchanged. For example, 0x25 with V, -60, CHILD and -70 puts the node's own
        // RSSI ahead of one child MAC and that child's RSSI.
        return concat(bytes(3, 0, 0, 0, 0, 0x12, sub), concat(tail));
    }

    @Test
    public void remoteCommandsAndReplies() throws Exception {
        DeviceBean node = joinWithNode();
        // The child MAC and value pair becomes the single string "CHILD -70" in child_rssi_list,
        // while -60 goes to setting_rssi and to onSettingRssiGot.
        exchange(() -> mesh.API_get_rssi(V), 0x25, bytes(), reply(0x25, V, bytes(-60), macBytes(CHILD), bytes(-70)));
        assertEquals(-60, node.setting_rssi);
        assertEquals(Arrays.asList(CHILD + " -70"), node.child_rssi_list);
        assertArrayEquals(new Object[]{DEVICE_MAC, (byte) -60}, last("onSettingRssiGot"));
        exchange(() -> mesh.API_set_rssi(V, (byte) -60), 0x26, bytes(-60), null);

        // The tail is the short 0x0203 low byte first (3, 2), then the byte 1, then the data
        // length 2 and the data 7, 8.
        exchange(() -> mesh.API_beacon_config(V, (short) 0x0203, (byte) 1, bytes(7, 8)), 0x43,
                bytes(3, 2, 1, 2, 7, 8), reply(0x43, V, bytes(0)));
        assertEquals(0, last("onBeaconConfig")[1]);
        exchange(() -> mesh.API_beacon_start(V, (byte) 1), 0x44, bytes(1), reply(0x44, V, bytes(1)));
        assertEquals(1, last("onBeaconStart")[1]);
        // The check reply uses the same layout after a leading 1, and the callback splits it back
        // into 1, the short 0x0203, 1 and the data array.
        exchange(() -> mesh.API_beacon_check(V), 0x45, bytes(), reply(0x45, V, bytes(1, 3, 2, 1, 2, 7, 8)));
        Object[] check = last("onBeaconCheck");
        assertEquals(Arrays.asList(1, (short) 0x0203, 1), Arrays.asList(check[1], check[2], check[3]));
        assertArrayEquals(bytes(7, 8), (byte[]) check[4]);

        exchange(() -> mesh.API_set_loglevel(V, (byte) 3), 0x27, bytes(3), reply(0x27, V, bytes(3)));
        assertEquals((byte) 3, last("onLogLevelStatus")[1]);
        exchange(() -> mesh.API_get_loglevel(V), 0x28, bytes(), reply(0x28, V, bytes(4)));
        assertEquals("4", node.logLevel);
        assertEquals((byte) 4, last("onLogLevelGet")[1]);
        exchange(() -> mesh.API_get_logdata(V, (byte) 1), 0x29, bytes(1),
                reply(0x29, macBytes(DEVICE_MAC), bytes(1, 8, 0, 0, 0, 2, 0, 'h', 'i')));
        // Runs the looper for 1000 ms so the log transfer's finish and the file it writes are
        // reached before they are checked.
        idleFor(1000);
        assertEquals(1, calls("onLogDataFinish").size());
        File[] logs = new File(Environment.getExternalStorageDirectory(), "ralrirex/log/devices").listFiles();
        // The log file name ends with the node's MAC written without colons.
        assertTrue(logs[0].getName().endsWith("_F0ACD7112233.log"));
        assertEquals(Arrays.asList("time:10   hi"), Files.readAllLines(logs[0].toPath()));

        exchange(() -> mesh.apiGetSignStatus(V), 0x30, bytes(), reply(0x30, macBytes(DEVICE_MAC), bytes(1)));
        assertEquals("signed", node.signStatus);
        exchange(() -> mesh.apiGetMlibVer(V), 0x24, bytes(), reply(0x24, V, "3.1".getBytes()));
        assertEquals("3.1", node.mlibVer);
        // Three little-endian shorts (10, 4, 6) and then four bytes printed as hex give the
        // vendorData text.
        exchange(() -> mesh.apiGetSysResource(V, true), 0x2a, bytes(1), reply(0x2a, V, bytes(10, 0, 4, 0, 6, 0, 1, 2, 3, 4)));
        assertEquals("total: 10, free: 4, max: 6, time: 01020304", node.vendorData);
        // The bytes b0 ff are read low byte first as 0xffb0. Both MACs are reported without
        // colons, followed by 5, 6 and the trailing 9.
        exchange(() -> mesh.apiSearchOutOfRssiLimit(V, -70), 0x2c, bytes(-70),
                reply(0x2c, V, bytes(5, 6, 0xb0, 0xff), macBytes(CHILD), bytes(9)));
        assertArrayEquals(new Object[]{"F0ACD7112233", "F0ACD7000009", 0xffb0, (byte) 5, (byte) 6, (byte) 9},
                last("onOutOfRssiLimitDeviceFound"));

        // After a leading 1, two four-byte little-endian values follow, each printed as eight hex
        // digits.
        exchange(() -> mesh.apiGetLink(V), 0x40, bytes(), reply(0x40, bytes(1, 2, 0, 0, 0, 9, 0, 0, 0)));
        assertEquals(Arrays.asList("00000002", "00000009"), Arrays.asList(node.linkList.get(0).vaddr, node.linkList.get(0).scVaddr));
        exchange(() -> mesh.apiSetLink(V, true), 0x50, bytes(1), null);

        // This frame has no OWN. The int 0x01020304 goes low byte first (4, 3, 2, 1), then the
        // short 5 as 5, 0, then 1 and 2.
        assertArrayEquals(concat(bytes(3), V, bytes(0x11, 0x46, 4, 3, 2, 1, 5, 0, 1, 2)),
                sent(() -> mesh.apiTagSyncSet(V, 0x01020304, (short) 5, (byte) 1, (byte) 2)));
        assertArrayEquals(concat(bytes(3), BROADCAST, bytes(0x11, 0x4a), OWN, TAG, bytes(1, 2)),
                sent(() -> mesh.apiTagFind(TAG, (byte) 1, (byte) 2)));
        // These 0x11 frames arrive from the node without a request; sub-command 0x4b gives
        // onTagFound.
        deviceNotifies(concat(bytes(3, 0, 0, 0, 0, 0x11, 0x4b), macBytes(DEVICE_MAC), TAG, bytes(1)));
        assertArrayEquals(new Object[]{DEVICE_MAC, "C0:00:00:00:00:01", (byte) 1}, last("onTagFound"));
        // Each entry is 24 bytes: the tag, 0x10 0 0 0, and 16 zero bytes. Two entries in one 0x47
        // frame give two onTagReport calls, each reporting 16 and 32 zero hex digits.
        byte[] entry = concat(TAG, bytes(0x10, 0, 0, 0), new byte[16]);
        deviceNotifies(concat(bytes(3, 0, 0, 0, 0, 0x11, 0x47), macBytes(DEVICE_MAC), entry, entry));
        assertEquals(2, calls("onTagReport").size());
        assertArrayEquals(new Object[]{DEVICE_MAC, "C0:00:00:00:00:01", 16, "00000000000000000000000000000000"},
                last("onTagReport"));

        // Ping is the single byte 0xfe, with no sub-command byte.
        assertArrayEquals(concat(bytes(3), V, bytes(0xfe), OWN), sent(() -> mesh.API_ping(V)));
    }

    @Test
    public void commandsNeedAJoinedMeshAndAFourByteAddressAndClearOldAnswers() {
        assertFalse(mesh.API_get_rssi(V));
        assertFalse(mesh.apiTagFind(TAG, (byte) 0, (byte) 0));
        DeviceBean node = joinWithNode();
        int before = RadioShadows.written.size();
        // A three-byte address and a six-byte address are both refused, and the written count
        // shows that nothing reached the radio.
        assertFalse(mesh.API_get_loglevel(bytes(1, 0, 0)));
        assertFalse(mesh.API_ping(TAG));
        assertEquals(before, RadioShadows.written.size());

        // Preset values that the following commands must reset. setting_rssi ends at 0 and
        // signStatus ends empty, while rtt ends equal to rtt2.
        node.setting_rssi = 5;
        node.signStatus = "signed";
        node.rtt2 = 7;
        mesh.API_get_rssi(BROADCAST);
        mesh.apiGetSignStatus(V);
        mesh.apiGetMlibVer(V);
        assertEquals(0, node.setting_rssi);
        assertEquals("", node.signStatus);
        assertEquals(7, node.rtt);
    }
}
