/*
 * Drives both join flows against Robolectric's Bluetooth shadows. As central, the library scans,
 * connects to the node whose advert it finds, enables notifications, writes the login frame 0x01
 * 0x20 and waits for the node's reply. As peripheral, it advertises PHONE_ADVERT, answers the
 * node's 0x01 0x00 write with 0x02 0x00, the same four bytes and PWD, then takes a 0x01 0x01
 * write. The status sequences read through statuses() pin the order for each path: retries after
 * status 133 failures, failure after nine attempts, rejoin, and extra nodes sent away with
 * exit_cmd. The last two cases cover a join restarted while a reply is in flight and a
 * notification the stack refuses.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import org.junit.Test;

import java.util.List;

/** M7 join as central, M8 join as peripheral. */
public class JoinJobsTest extends MeshTestBase {
    /**
     * The expected phone advert is the prefix c0 ff 05, HOMEID, then six fixed bytes.
     */
    static final byte[] PHONE_ADVERT = concat(bytes(0xc0, 0xff, 0x05), HOMEID, bytes(0xaa, 0xbb, 0xcc, 0xdd, 0xee, 0xff));

    List<Object> statuses() {
        return firstArgs("onMeshStatusChanged");
    }

    /** Starts a central join and lets the node's advert be found: the library connects. */
    void centralJoinFindsNode() {
        assertTrue(mesh.API_set_mesh_info(HOMEID, PWD, (byte) 0));
        mesh.API_join_mesh(0);
        idle();
        meshNode(DEVICE_MAC);
        scanResult(DEVICE_MAC, meshAdv(2, HOMEID, DEVICE_MAC, bytes(0, 0)), -50);
        idle();
    }

    /** The latest connection attempt fails the way the stack reports it (status 133). */
    void attemptFails() {
        // Each attempt opens a new BluetoothGatt, so the latest one in the list is the one to
        // fail.
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(DEVICE_MAC)).getBluetoothGatts();
        BluetoothGatt g = gatts.get(gatts.size() - 1);
        shadowOf(g).getGattCallback().onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED);
        // Idling 500 ms gives the library room to act on the failure before the next step.
        idleFor(500);
    }

    @Test
    public void centralJoinLogsInAndIsWelcomed() {
        joinAsCentral();
        assertArrayEquals(bytes(0x01, 0x20), awaitWritten(1).get(0));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notifyChar.getDescriptor(CCCD).getValue());
        assertEquals(214, MeshCommon.getInstance().maxPayloadSize);
        // This is the full status sequence of a central join that is accepted at once.
        assertEquals(List.of(13, 0, 1, 3, 4, 6), statuses());
        assertTrue(mesh.API_get_connection_status());
    }

    @Test
    public void loginRepliesOtherThanWelcome() {
        centralJoinFindsNode();
        acceptConnection(DEVICE_MAC);
        awaitWritten(1);
        deviceNotifies(bytes(0x02, 0x16));       // too short: ignored
        deviceNotifies(bytes(0x02, 0x16, 0x08)); // already connected
        deviceNotifies(bytes(0x02, 0x16, 0x01)); // login refused: wrong password
        deviceNotifies(bytes(0x02, 0x20));       // wrong password
        // The short frame adds nothing. The 0x08 reply gives 10, and both the 0x01 refusal and the
        // 0x20 frame give 9.
        assertEquals(List.of(13, 0, 1, 3, 4, 10, 9, 9), statuses());
    }

    @Test
    public void linkDroppedWhileConnectingIsRetriedAndJoins() {
        centralJoinFindsNode();
        attemptFails();
        acceptConnection(DEVICE_MAC);
        awaitWritten(1);
        deviceNotifies(bytes(0x02, 0x16, 0x00));
        // Two gatts, one for the failed attempt and one for the retry that succeeded.
        assertEquals(2, shadowOf(adapter.getRemoteDevice(DEVICE_MAC)).getBluetoothGatts().size());
        assertEquals(List.of(13, 0, 1, 2, 3, 4, 6), statuses());
    }

    @Test
    public void joinFailsWhenRetriesRunOut() {
        centralJoinFindsNode();
        for (int i = 0; i < 9; i++) attemptFails();
        assertEquals(9, shadowOf(adapter.getRemoteDevice(DEVICE_MAC)).getBluetoothGatts().size());
        // Nine failed attempts give eight 2s, one after each failure except the last, and then 12
        // and 5.
        assertEquals(List.of(13, 0, 1, 2, 2, 2, 2, 2, 2, 2, 2, 12, 5), statuses());
        assertFalse(mesh.API_get_connection_status());
    }

    @Test
    public void linkLostAfterWelcomeIsNotRetriedAndRejoinJoinsAgain() {
        joinAsCentral();
        shadowOf(gatt).notifyDisconnection(DEVICE_MAC);
        idleFor(1000);
        // Losing the link after the join opens no new gatt, so no retry follows.
        assertEquals(1, shadowOf(adapter.getRemoteDevice(DEVICE_MAC)).getBluetoothGatts().size());
        assertFalse(mesh.API_get_connection_status());
        mesh.API_rejoin_mesh();
        idleFor(300);
        scanResult(DEVICE_MAC, meshAdv(2, HOMEID, DEVICE_MAC, bytes(0, 0)), -50);
        acceptConnection(DEVICE_MAC);
        assertArrayEquals(bytes(0x01, 0x20), awaitWritten(2).get(1));
        deviceNotifies(bytes(0x02, 0x16, 0x00));
        // The first join ends with 5, and after API_rejoin_mesh the same central sequence repeats
        // in full.
        assertEquals(List.of(13, 0, 1, 3, 4, 6, 5, 13, 0, 1, 3, 4, 6), statuses());
    }

    @Test
    public void centralJoinThatFindsNoNodeAdvertisesThePhoneAfterThreeSeconds() {
        assertTrue(mesh.API_set_mesh_info(HOMEID, PWD, (byte) 0));
        mesh.API_join_mesh();
        idleFor(2900);
        assertEquals(List.of(0), statuses());
        idleFor(100);
        // With no node found, the library turns to advertising: status 11 arrives at 3000 ms.
        assertEquals(List.of(0, 11), statuses());
        assertArrayEquals(PHONE_ADVERT, advert());
        BluetoothDevice node = nodeConnects(DEVICE_MAC);
        nodeWrites(node, bytes(0x01, 0x00, 0x01, 0x02, 0x03, 0x04));
        nodeWrites(node, bytes(0x01, 0x01));
        assertEquals(List.of(0, 11, 6), statuses());
    }

    @Test
    public void peripheralJoinAdvertisesGivesThePasswordAndIsWelcomed() {
        assertTrue(mesh.API_set_mesh_info(HOMEID, PWD, (byte) 0));
        mesh.API_peripheral_join_mesh();
        assertArrayEquals(PHONE_ADVERT, advert());
        BluetoothDevice node = nodeConnects(DEVICE_MAC);
        nodeWrites(node, bytes(0x01, 0x00, 0x09, 0x08, 0x07, 0x06));
        // The reply echoes the node's four bytes after 0x02 0x00 and appends PWD.
        assertArrayEquals(concat(bytes(0x02, 0x00, 0x09, 0x08, 0x07, 0x06), PWD), awaitNotified(1).get(0));
        nodeWrites(node, bytes(0x01, 0x01));
        assertEquals(List.of(13, 11, 6), statuses());
        assertTrue(mesh.API_get_connection_status());
        // Advertising stops once the phone has joined.
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        // Both writes from the node got a GATT response.
        assertEquals(2, shadowOf(gattServer()).getResponses().size());
        shadowOf(gattServer()).notifyDisconnection(node);
        idle();
        assertEquals(List.of(13, 11, 6, 5), statuses());
        assertFalse(mesh.API_get_connection_status());
    }

    @Test
    public void otherNodesAreAnsweredLocallyAndSentAway() {
        joinAsPeripheral();
        BluetoothDevice other = nodeConnects("F0:AC:D7:44:55:66");
        nodeWrites(other, bytes(0x01, 0x00, 0x05, 0x06, 0x07, 0x08));
        assertArrayEquals(concat(bytes(0x02, 0x00, 0x05, 0x06, 0x07, 0x08), PWD), awaitNotified(2).get(1));
        nodeWrites(other, bytes(0x01, 0x01));
        // The second node also gets the password and, after its 0x01 0x01, a 0x01 0x10
        // notification. 1000 ms later it is sent exit_cmd, and the phone's status list stays the
        // same.
        assertArrayEquals(bytes(0x01, 0x10), awaitNotified(3).get(2));
        idleFor(1000);
        assertArrayEquals(MeshService.exit_cmd, awaitNotified(4).get(3));
        assertEquals(List.of(13, 11, 6), statuses());
    }

    @Test
    public void peripheralRejoinSendsTheNodeAwayAndAdvertisesAgain() {
        BluetoothDevice node = joinAsPeripheral();
        mesh.API_peripheral_rejoin_mesh();
        assertArrayEquals(MeshService.exit_cmd, awaitNotified(2).get(1));
        shadowOf(gattServer()).notifyDisconnection(node);
        idleFor(300);
        // The rejoin reports 5 when the node disconnects, then 13 and 11 as the phone advertises
        // again.
        assertEquals(List.of(13, 11, 6, 5, 13, 11), statuses());
        assertArrayEquals(PHONE_ADVERT, advert());
    }

    @Test
    public void peripheralJoinStartedAgainWhileAReplyIsOnItsWayStillJoins() {
        assertTrue(mesh.API_set_mesh_info(HOMEID, PWD, (byte) 0));
        mesh.API_peripheral_join_mesh();
        BluetoothDevice node = nodeConnects(DEVICE_MAC);
        BluetoothGattCharacteristic write = gattServer().getService(SERVICE).getCharacteristic(WRITE);
        // A raw write request with responseNeeded true, so the join can be restarted before the
        // notification callback runs.
        shadowOf(gattServer()).notifyOnCharacteristicWriteRequest(node, 1, write, false, true, 0, bytes(0x01, 0x00, 0x09, 0x08, 0x07, 0x06));
        await(RadioShadows.notified, 1);   // sent; its onNotificationSent has not run yet
        mesh.API_peripheral_join_mesh();
        idle();
        nodeConnects(DEVICE_MAC);
        nodeWrites(node, bytes(0x01, 0x00, 0x09, 0x08, 0x07, 0x06));
        assertArrayEquals(concat(bytes(0x02, 0x00, 0x09, 0x08, 0x07, 0x06), PWD), awaitNotified(2).get(1));
        nodeWrites(node, bytes(0x01, 0x01));
        // Each start reports 13 and 11, and the restarted join still completes with 6.
        assertEquals(List.of(13, 11, 13, 11, 6), statuses());
    }

    @Test
    public void aNotificationTheStackRefusesDoesNotHoldUpTheNextOne() {
        assertTrue(mesh.API_set_mesh_info(HOMEID, PWD, (byte) 0));
        mesh.API_peripheral_join_mesh();
        BluetoothDevice node = nodeConnects(DEVICE_MAC);
        // The stack refuses the first reply and it is not recorded. The answer to the repeated
        // write is the first notification seen, which shows the refusal did not block the queue.
        RadioShadows.failNextNotify = true;
        nodeWrites(node, bytes(0x01, 0x00, 0x09, 0x08, 0x07, 0x06));
        nodeWrites(node, bytes(0x01, 0x00, 0x09, 0x08, 0x07, 0x06));
        assertArrayEquals(concat(bytes(0x02, 0x00, 0x09, 0x08, 0x07, 0x06), PWD), awaitNotified(1).get(0));
        nodeWrites(node, bytes(0x01, 0x01));
        assertEquals(List.of(13, 11, 6), statuses());
    }
}
