package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralrirex.connectedmesh.lib.util.Util;

import org.junit.Test;

import java.util.List;

/** M15: the mesh fingerprint decides whether the saved device list is restored or the mesh pinged. */
public class FingerPrintJobsTest extends JoinedMeshJobsBase {
    static final byte[] FP = bytes(1, 2, 3, 4, 5, 6, 7, 8);

    /** Joins; the node reports one device, the library asks its sync time and fingerprint. */
    private void joinAndAnswer(byte[] fp) {
        int before = RadioShadows.written.size();
        joinAsCentral();
        deviceCount(1);
        List<byte[]> w = awaitWritten(before + 3);
        assertArrayEquals(bytes(0x01, 0x42), w.get(before + 2));
        if (fp != null) deviceNotifies(concat(bytes(0x02, 0x42), fp));
    }

    /** First join: the unknown fingerprint asks for a ping; the full list is saved, then left. */
    private void saveAndLeave() {
        mesh.apiSetFingerPrintEnable(true);
        joinAndAnswer(FP);
        assertEquals(7, lastStatus());
        assertEquals(MeshService.FINGER_PRINT_STATE_WAIT_PING, mesh.getFingerPrintState);
        mesh.API_ping_all();
        deviceNotifies(pingReply(DEVICE_MAC, 1));
        assertEquals(MeshService.FINGER_PRINT_STATE_FINISH, mesh.getFingerPrintState);
        mesh.API_exit_mesh();
    }

    @Test
    public void savedListIsRestoredWhenTheFingerprintMatches() {
        saveAndLeave();
        joinAndAnswer(FP);
        assertEquals(8, lastStatus());
        assertEquals(DEVICE_MAC, mesh.API_get_list().get(0).btAddrStr);
    }

    @Test
    public void clearedRecordAsksForAPingAgain() {
        saveAndLeave();
        mesh.apiClearFingerPrint(Util.byte2HexStr(HOMEID));
        joinAndAnswer(FP);
        assertEquals(7, lastStatus());
        assertEquals(0, mesh.API_get_list().size());
    }

    @Test
    public void unansweredAskTimesOutAndDisabledNeverAsks() {
        mesh.apiSetFingerPrintEnable(true);
        joinAndAnswer(null);
        idleFor(499);
        assertEquals(6, lastStatus());
        idleFor(1);
        assertEquals(7, lastStatus());
        assertEquals(MeshService.FINGER_PRINT_STATE_FINISH, mesh.getFingerPrintState);

        mesh.API_exit_mesh();
        mesh.apiSetFingerPrintEnable(false);
        joinAsCentral();
        deviceCount(1);
        assertEquals(7, lastStatus());
    }
}
