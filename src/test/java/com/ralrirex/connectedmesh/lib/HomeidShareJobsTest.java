/*
 * Checks home id sharing over advertising. API_adv_homeid advertises manufacturer data carrying
 * HOMEID and PWD and scans for the same advert echoed back by a remote. scanShareHomeIdResult
 * reports a share it receives. An echo with the matching homeid and password ends the run with
 * result 0 and stops both advertising and scanning. With no echo, the run ends at 5000 ms with
 * result 1 and an empty address.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** M13: the phone advertises its homeid and password and waits for a remote's echo. */
public class HomeidShareJobsTest extends MeshTestBase {
    static final String REMOTE = "F0:AC:D7:77:88:99";

    /** A homeid share advert: company 0, C0 FF 0C, F0 FA, homeid, password, 01. */
    static byte[] shareAdv(byte[] homeid, byte[] pwd) {
        // The advert is an ad structure of type 0xff: the two company bytes 0, 0, then the share
        // payload.
        return adStructure(0xff, concat(bytes(0, 0, 0xc0, 0xff, 0x0c, 0xf0, 0xfa), homeid, pwd, bytes(1)));
    }

    private int advertising() {
        return shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount();
    }

    private int scans() {
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size();
    }

    @Test
    public void echoOfTheShareReportsSuccess() {
        mesh.API_set_mesh_info(HOMEID, PWD, (byte) 0);
        mesh.API_adv_homeid(HOMEID, PWD);
        idle();
        // The manufacturer data under company id 0 excludes the two company bytes.
        assertArrayEquals(concat(bytes(0xc0, 0xff, 0x0c, 0xf0, 0xfa), HOMEID, PWD, bytes(1)),
                shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getManufacturerSpecificData().get(0));
        assertArrayEquals(new Object[]{1, 5}, last("onScanStatusChanged"));
        assertEquals(1, advertising());

        // An echo with a different password is ignored.
        scanResult(REMOTE, shareAdv(HOMEID, bytes(9, 9, 9, 9)), -40);
        assertEquals(0, calls("onHomeidShareSendResult").size());
        scanResult(REMOTE, shareAdv(HOMEID, PWD), -40);
        idle();
        assertArrayEquals(new Object[]{REMOTE, 0}, last("onHomeidShareSendResult"));
        assertEquals(0, advertising());
        assertEquals(0, scans());
        // Waiting past the 5000 ms timeout gives no second result, so the timeout is cancelled by
        // the echo.
        idleFor(6000);
        assertEquals(1, calls("onHomeidShareSendResult").size());
    }

    @Test
    public void noEchoTimesOutWithResultOne() {
        mesh.API_set_mesh_info(HOMEID, PWD, (byte) 0);
        mesh.API_adv_homeid(HOMEID, PWD);
        idleFor(4900);
        assertEquals(0, calls("onHomeidShareSendResult").size());
        // 4900 ms plus 100 ms puts the timeout at exactly 5000 ms.
        idleFor(100);
        assertArrayEquals(new Object[]{"", 1}, last("onHomeidShareSendResult"));
        assertEquals(0, advertising());
        assertEquals(0, scans());
    }

    @Test
    public void receivedShareIsReported() {
        mesh.scanShareHomeIdResult(true, true);
        idle();
        scanResult(REMOTE, shareAdv(HOMEID, PWD), -40);
        assertArrayEquals(new Object[]{"1122334401020304"}, last("onHomeidShareRecv"));
    }
}
