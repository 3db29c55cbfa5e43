/*
 * Tests the test counter and debug info commands on a joined mesh, checking each frame with
 * assertSent and feeding each reply with nodeReplies. Counter commands go to the broadcast
 * address. A counter status is written to a test log file when MeshService.test_logging is on, and
 * a debug status of exactly 114 bytes becomes a DbgInfo for onDbgInfo.
 */
package com.ralrirex.connectedmesh.lib;

import static com.ralrirex.connectedmesh.lib.MeshFunc.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** P21: test counters (to every node, the count in the test log) and debug info -> onDbgInfo. */
public class DebugJobsTest extends UnitFrameJobsBase {

    @Test
    public void testCountersGoToAllNodesAndTheirCountIsLogged() throws Exception {
        joined();
        byte[] all = MeshService.broadcast_addr;
        assertEquals(0, mesh.testCountClear());
        assertSent(all, PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_CLEAR, bytes());
        // 201 is refused with -1, while 3 is accepted.
        assertEquals(-1, mesh.testCountAdd((short) 201));
        assertEquals(0, mesh.testCountAdd((short) 3));
        // The count 3 goes out as the three bytes 3, 3, 3.
        assertSent(all, PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_ADD_UNACK, bytes(3, 3, 3));
        assertEquals(0, mesh.testCountGet());
        assertSent(all, PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_GET, bytes());

        knownNode(DEVICE_MAC, NODE, 1);
        MeshService.test_logging = true;
        // With test logging on and test_func set to "counter", the status lands in a file ending
        // in counter.log under ralrirex/log/test.
        MeshService.test_func = "counter";
        // 42 is sent as four little-endian bytes.
        nodeReplies(NODE, PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_STATUS, bytes(42, 0, 0, 0));
        File dir = new File(Environment.getExternalStorageDirectory(), "ralrirex/log/test");
        String log = new String(Files.readAllBytes(dir.listFiles((d, n) -> n.endsWith("counter.log"))[0].toPath()));
        assertTrue(log, log.contains(DEVICE_MAC + ", counter:42"));
    }

    @Test
    public void debugInfoOfANode() {
        joined();
        mesh.dbgClear(NODE);
        assertSent(NODE, PL_PROFILE_CORE_OP_CONFIG_DBG_CLEAR, bytes());
        mesh.dbgGet(NODE);
        assertSent(NODE, PL_PROFILE_CORE_OP_CONFIG_DBG_GET, bytes());

        byte[] info = new byte[114];
        System.arraycopy(macBytes(DEVICE_MAC), 0, info, 0, 6);
        info[6] = 1;  // connected
        info[7] = 2;  // neighbours, 13 bytes each in a 65-byte block
        info[73] = 3; // virtual nodes
        nodeReplies(NODE, PL_PROFILE_CORE_OP_CONFIG_DBG_STATUS, new byte[113]); // wrong length: dropped
        nodeReplies(NODE, PL_PROFILE_CORE_OP_CONFIG_DBG_STATUS, info);
        assertEquals(1, calls("onDbgInfo").size());
        MeshFunc.DbgInfo got = (MeshFunc.DbgInfo) last("onDbgInfo")[0];
        // The device name is the MAC without its colons.
        assertEquals(DEVICE_MAC.replace(":", ""), got.deviceName);
        assertTrue(got.connected);
        assertEquals(2, got.neighbors.size());
        // The counts come from the bytes set above: 2 neighbours and 3 addresses.
        assertEquals(3, got.addresses.size());
    }
}
