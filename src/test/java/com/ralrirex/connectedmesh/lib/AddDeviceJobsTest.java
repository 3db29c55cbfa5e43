/*
 * Drives adding a device over GATT. The mesh info is set, the node is registered, and
 * API_add_device opens the link; notifications from the device then steer the rest, which is
 * checked through the written frames, onDeviceAddStatus and the onMeshStatusChanged sequence. The
 * level picks the first frame: 0 gives the 0x22 set-mesh frame with a byte sum, 4 gives the plain
 * 0x03 mesh info, and 2 gives the 0x31 OOB start. A zero result is followed by the 0x01 0x20 login
 * write, and a 0x16 reply with status 0 ends in statuses 3, 4, 6.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import org.junit.Test;

import java.util.List;

/** M6 add a device over GATT. */
public class AddDeviceJobsTest extends MeshTestBase {

    /**
     * Collects the first argument of each onMeshStatusChanged call, in call order.
     */
    List<Object> statuses() {
        return firstArgs("onMeshStatusChanged");
    }

    /** The mesh info is set and the device to add accepts the connection; returns the first write. */
    byte[] addDevice(int level) {
        assertTrue(mesh.API_set_mesh_info(HOMEID, PWD, (byte) 0));
        meshNode(DEVICE_MAC);
        // Level 0 uses the one-argument overload; any other level is passed on.
        if (level == 0) mesh.API_add_device(DEVICE_MAC);
        else mesh.API_add_device(DEVICE_MAC, level);
        acceptConnection(DEVICE_MAC);
        return awaitWritten(1).get(0);
    }

    @Test
    public void addDeviceWritesTheSetMeshDataThenLogsIn() {
        // set-mesh data: homeid and pwd through genCreateData, channel, their byte sum (0xb4) LE
        assertArrayEquals(concat(bytes(0x01, 0x22), HOMEID, PWD, bytes(0x00, 0xb4, 0x00)), addDevice(0));
        // Status 0 in the 0x22 reply is reported for the device, and the login frame 0x01 0x20
        // then goes out as the second write.
        deviceNotifies(bytes(0x02, 0x22, 0x00));
        assertArrayEquals(new Object[]{DEVICE_MAC, 0}, last("onDeviceAddStatus"));
        assertArrayEquals(bytes(0x01, 0x20), awaitWritten(2).get(1));
        // A 0x16 login reply with status 0 brings status 6 and a live connection.
        deviceNotifies(bytes(0x02, 0x16, 0x00));
        assertEquals(List.of(3, 4, 6), statuses());
        assertTrue(mesh.API_get_connection_status());
    }

    @Test
    public void refusedAddReportsTheDeviceStatusAndDisconnects() {
        addDevice(0);
        // A nonzero status, here 5, reaches the app unchanged, the statuses end in 5, and the GATT
        // link is dropped.
        deviceNotifies(bytes(0x02, 0x22, 0x05));
        assertArrayEquals(new Object[]{DEVICE_MAC, 5}, last("onDeviceAddStatus"));
        assertEquals(List.of(3, 5), statuses());
        assertFalse(shadowOf(gatt).isConnected());
    }

    @Test
    public void addWithoutSecuritySendsPlainMeshInfoAndEndsOnTheResult() {
        // Level 4 sends 0x03 with homeid, pwd and four zero bytes, and no sum.
        assertArrayEquals(concat(bytes(0x01, 0x03), HOMEID, PWD, bytes(0, 0, 0, 0)), addDevice(4));
        deviceNotifies(bytes(0x02, 0x03));       // too short: ignored
        assertEquals(0, calls("onDeviceAddStatus").size());
        deviceNotifies(bytes(0x02, 0x03, 0x00));
        assertArrayEquals(new Object[]{DEVICE_MAC, 0}, last("onDeviceAddStatus"));
        // Here the add ends after the result, with no login, so status 5 follows 3.
        assertEquals(List.of(3, 5), statuses());
    }

    @Test
    public void oobProvisioningStartsAndEndsOnTheDeviceResult() {
        assertArrayEquals(bytes(0x01, 0x31, 0x00), addDevice(2));
        mesh.apiChooseOob(2, 0, 4, null);
        mesh.apiSetOob(bytes(1, 2, 3, 4));
        // After the OOB choice and value are set, a 0x31 reply with 0x08 is reported as status 0
        // and leads to the login write.
        deviceNotifies(bytes(0x02, 0x31, 0x08));
        assertArrayEquals(new Object[]{DEVICE_MAC, 0}, last("onDeviceAddStatus"));
        assertArrayEquals(bytes(0x01, 0x20), awaitWritten(2).get(1));
        assertEquals(List.of(3, 4), statuses());
    }

    @Test
    public void failedOobProvisioningReportsTheDeviceStatus() {
        addDevice(3);
        deviceNotifies(bytes(0x02, 0x31, 0x09));       // too short: ignored
        assertEquals(0, calls("onDeviceAddStatus").size());
        // Once the fourth byte is present, that byte, 7, becomes the reported status.
        deviceNotifies(bytes(0x02, 0x31, 0x09, 0x07));
        assertArrayEquals(new Object[]{DEVICE_MAC, 7}, last("onDeviceAddStatus"));
        assertEquals(List.of(3, 5), statuses());
    }

    @Test
    public void centralConnectToAChosenDeviceLogsIn() {
        assertTrue(mesh.API_set_mesh_info(HOMEID, PWD, (byte) 0));
        // Connecting to a known node skips the add frames, so the first write is the login.
        mesh.API_central_connect_dev(meshNode(DEVICE_MAC));
        acceptConnection(DEVICE_MAC);
        assertArrayEquals(bytes(0x01, 0x20), awaitWritten(1).get(0));
        deviceNotifies(bytes(0x02, 0x16, 0x00));
        assertEquals(List.of(3, 4, 6), statuses());
    }

    @Test
    public void connectingToAnotherDeviceWhileLinkedRetriesTheNewLink() {
        String other = "F0:AC:D7:44:55:66";
        assertTrue(mesh.API_set_mesh_info(HOMEID, PWD, (byte) 0));
        mesh.API_central_connect_dev(meshNode(DEVICE_MAC));
        acceptConnection(DEVICE_MAC);
        awaitWritten(1);
        mesh.API_central_connect_dev(meshNode(other));
        idleFor(500);
        // the first attempt on the other device fails the way the stack reports it
        BluetoothGatt first = shadowOf(adapter.getRemoteDevice(other)).getBluetoothGatts().get(0);
        shadowOf(first).getGattCallback().onConnectionStateChange(first, 133, BluetoothProfile.STATE_DISCONNECTED);
        idleFor(500);
        // The failed attempt is retried, so a second GATT now exists for the other device.
        assertEquals(2, shadowOf(adapter.getRemoteDevice(other)).getBluetoothGatts().size());
        acceptConnection(other);
        assertArrayEquals(bytes(0x01, 0x20), awaitWritten(2).get(1));
        deviceNotifies(bytes(0x02, 0x16, 0x00));
        // 3 and 4 come from the first link, 5 and 2 from leaving it, then 3, 4 and 6 from the new
        // link.
        assertEquals(List.of(3, 4, 5, 2, 3, 4, 6), statuses());
    }
}
