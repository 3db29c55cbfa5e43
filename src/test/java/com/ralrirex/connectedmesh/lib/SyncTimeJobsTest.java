/*
 * Checks the synchronised-command trailer. A status from the node sets MeshService.cmdExecTime.
 * Commands sent afterwards get 16 extra bytes: a four-byte target time, then MAGIC at bytes 12 to
 * 15. The time request is written again every 5 s until the phone leaves the mesh.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrirex.connectedmesh.lib.util.Util;

import org.junit.Test;

import java.util.Arrays;

/** M16: the node's mesh time, asked every 5 s, is carried as a trailer on synchronised commands. */
public class SyncTimeJobsTest extends JoinedMeshJobsBase {
    /**
     * Four bytes that end every trailer, both sent and received.
     */
    static final byte[] MAGIC = bytes(0x2a, 0x84, 0xdb, 0x32);
    /**
     * The two-byte frame the phone writes to ask for the node's time.
     */
    static final byte[] ASK = bytes(0x01, 0x1a);

    private byte[] onoff() {
        return sent(() -> mesh.onoffSet(V, 0, true, 0, 0, (byte) 0) == 0);
    }

    @Test
    public void syncTimeIsAskedRepeatedlyAndTrailsCommands() {
        joinAsCentral();
        deviceCount(2);
        // With two devices counted, the second write after joining is the time request.
        assertArrayEquals(ASK, awaitWritten(2).get(1));
        byte[] plain = onoff();

        // The time 0x2710 comes little-endian in bytes 2 to 5, giving 10000.
        deviceNotifies(bytes(0x02, 0x1a, 0x10, 0x27, 0, 0));
        assertEquals(10000, MeshService.cmdExecTime);
        byte[] synced = onoff();
        assertArrayEquals(plain, Arrays.copyOf(synced, plain.length));
        assertArrayEquals(MAGIC, Arrays.copyOfRange(synced, plain.length + 12, plain.length + 16));
        assertEquals(plain.length + 16, synced.length);
        // The node's time now, plus 4 ms a device.
        long target = Util.byte2int(synced, plain.length);
        // Two devices at 4 ms each add 8; the 1000 ms upper bound allows for time passing before
        // the send.
        assertTrue(target >= 10000 + 8 && target < 10000 + 8 + 1000);

        // After five idle seconds the request is written once more.
        assertArrayEquals(ASK, sent(() -> {
            idleFor(5000);
            return true;
        }));
    }

    @Test
    public void trailerIsStrippedFromReceivedFrames() {
        joinAsCentral();
        mesh.API_register_mesh_data_channel((byte) 0x30);
        // Twelve bytes followed by MAGIC form a trailer, so only 5, 6 reach onDataReceived.
        deviceNotifies(concat(bytes(3, 1, 0, 0, 0, 0x30, 5, 6), new byte[12], MAGIC));
        assertArrayEquals(bytes(5, 6), (byte[]) last("onDataReceived")[1]);
    }

    @Test
    public void leavingStopsTheRepeat() {
        joinAsCentral();
        deviceNotifies(bytes(0x02, 0x1a, 1, 0, 0, 0));
        mesh.API_exit_mesh();
        int before = RadioShadows.written.size();
        idleFor(5000);
        sleep(50);
        // After leaving the mesh, five idle seconds add no writes.
        assertEquals(before, RadioShadows.written.size());
    }
}
