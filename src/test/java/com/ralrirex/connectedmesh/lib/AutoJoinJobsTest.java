/*
 * Tests auto join and join-method detection against simulated nodes. With no saved method,
 * API_auto_join_mesh joins as central. API_join_mesh_method_detect first advertises as a
 * peripheral; after ten seconds without a node it tries central, and after ten more it gives up. A
 * role counts as working once the node's device count and ping reply arrive. The result goes to
 * onJoinMethodAutoSelect and is saved under join_method in the mesh_lib preferences, which
 * API_auto_rejoin_mesh then follows.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** M9 auto join and join-method detection. */
public class AutoJoinJobsTest extends MeshTestBase {
    /** The node's device count (2 devices) and its ping reply. */
    static final byte[] DEVICE_COUNT = bytes(0x01, 0x02, 0, 0, 0, 0, 0, 0, 0x02, 0x00);
    static final byte[] PING_REPLY = concat(bytes(0x03, 0, 0, 0, 0, 0xff), macBytes(DEVICE_MAC), bytes(0x01, 0, 0, 0x80, 1, 0, 0, 0));
    /**
     * The phone's ping to every node, sent after the device count arrives.
     */
    static final byte[] PING_ALL = bytes(0x03, 0xff, 0xff, 0xff, 0xff, 0xfe, 0, 0, 0, 0);

    List<Object[]> selected() {
        return calls("onJoinMethodAutoSelect");
    }

    int savedJoinMethod() {
        // Returns -1 when nothing has been saved.
        return RuntimeEnvironment.getApplication().getSharedPreferences("mesh_lib", Context.MODE_PRIVATE).getInt("join_method", -1);
    }

    /** A central join in progress finds the node, connects and is welcomed. */
    void nodeFoundAndWelcomes() {
        meshNode(DEVICE_MAC);
        // The node's mesh advert for HOMEID, seen at -50 dBm.
        scanResult(DEVICE_MAC, meshAdv(2, HOMEID, DEVICE_MAC, bytes(0, 0)), -50);
        acceptConnection(DEVICE_MAC);
        awaitWritten(1);
        deviceNotifies(bytes(0x02, 0x16, 0x00));
    }

    @Test
    public void autoJoinWithNoSavedMethodJoinsAsCentralAndAsksTheApp() {
        assertTrue(mesh.API_set_mesh_info(HOMEID, PWD, (byte) 0));
        assertEquals(0, mesh.API_auto_join_mesh());
        idle();
        nodeFoundAndWelcomes();
        assertEquals(List.of(13, 0, 1, 3, 4, 6), firstArgs("onMeshStatusChanged"));
        // Auto join reports method 0 with a second value of 0, where the detection runs below
        // report 1 as the second value.
        assertArrayEquals(new Object[]{0, 0}, selected().get(0));
    }

    @Test
    public void detectionSavesPeripheralWhenTheNodeAnswersThePingAndAutoRejoinUsesIt() {
        assertTrue(mesh.API_set_mesh_info(HOMEID, PWD, (byte) 0));
        mesh.API_join_mesh_method_detect();
        idle();
        assertArrayEquals(JoinJobsTest.PHONE_ADVERT, advert());
        BluetoothDevice node = nodeConnects(DEVICE_MAC);
        nodeWrites(node, bytes(0x01, 0x00, 0x01, 0x02, 0x03, 0x04));
        nodeWrites(node, bytes(0x01, 0x01));
        nodeWrites(node, DEVICE_COUNT);
        List<byte[]> sent = awaitNotified(3);
        // After the node's writes and the device count, the phone notifies 0x01 0x1a and then
        // PING_ALL.
        assertArrayEquals(bytes(0x01, 0x1a), sent.get(1));
        assertArrayEquals(PING_ALL, sent.get(2));
        nodeWrites(node, PING_REPLY);
        // The ping reply confirms the peripheral role, so method 1 is reported and saved.
        assertArrayEquals(new Object[]{1, 1}, selected().get(0));
        assertEquals(1, savedJoinMethod());

        mesh.API_auto_rejoin_mesh();
        // Rejoining with the saved peripheral method first sends exit_cmd to the linked node; once
        // that node disconnects, advertising starts over with 13, 11.
        assertArrayEquals(MeshService.exit_cmd, awaitNotified(4).get(3));
        shadowOf(gattServer()).notifyDisconnection(node);
        idleFor(300);
        assertEquals(List.of(13, 11, 6, 5, 13, 11), firstArgs("onMeshStatusChanged"));
    }

    @Test
    public void detectionTriesCentralWhenNoNodeConnectsInTenSeconds() {
        assertTrue(mesh.API_set_mesh_info(HOMEID, PWD, (byte) 0));
        mesh.API_join_mesh_method_detect();
        idleFor(10000);
        // The extra 300 ms after ten quiet seconds lets the switch to central run, giving 13, 0
        // after 13, 11.
        idleFor(300);
        assertEquals(List.of(13, 11, 13, 0), firstArgs("onMeshStatusChanged"));
        nodeFoundAndWelcomes();
        deviceNotifies(DEVICE_COUNT);
        assertArrayEquals(PING_ALL, awaitWritten(3).get(2));
        deviceNotifies(PING_REPLY);
        // Confirmed as central this time, so method 2 is reported and saved.
        assertArrayEquals(new Object[]{2, 1}, selected().get(0));
        assertEquals(2, savedJoinMethod());
    }

    @Test
    public void detectionSavesUnknownWhenNeitherRoleJoins() {
        assertTrue(mesh.API_set_mesh_info(HOMEID, PWD, (byte) 0));
        mesh.API_join_mesh_method_detect();
        idleFor(10000);
        idleFor(300);
        idleFor(10000);
        // Neither role joined, so method 0 is saved and scanning has stopped.
        assertArrayEquals(new Object[]{0, 1}, selected().get(0));
        assertEquals(0, savedJoinMethod());
        assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }
}
