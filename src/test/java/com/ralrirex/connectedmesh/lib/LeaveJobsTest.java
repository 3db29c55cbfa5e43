/*
 * Checks leaving the mesh and acting on other devices. As central, API_exit_mesh closes the GATT
 * link and reports 5 without a reconnect. As peripheral, it notifies exit_cmd and stays connected
 * until the node disconnects. API_CMD_remove_device writes a remove frame built from the target
 * vaddr, the phone's own vaddr and PWD, and it reports the reply through onDeviceDeleted.
 * resetDevice acts by advertising instead.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import org.junit.Test;

import java.util.List;

/** M10 leave the mesh, remove and reset devices. */
public class LeaveJobsTest extends MeshTestBase {
    static final byte[] VADDR = {0x21, 0x00, 0x00, (byte) 0x80};

    @Test
    public void exitAsCentralClosesTheLinkWithoutRetry() {
        joinAsCentral();
        assertTrue(mesh.API_get_connection_status());
        mesh.API_exit_mesh();
        idleFor(1000);
        assertFalse(shadowOf(gatt).isConnected());
        assertFalse(mesh.API_get_connection_status());
        assertEquals(List.of(13, 0, 1, 3, 4, 6, 5), firstArgs("onMeshStatusChanged"));
        // A single gatt shows that the exit did not trigger a reconnect.
        assertEquals(1, shadowOf(adapter.getRemoteDevice(DEVICE_MAC)).getBluetoothGatts().size());
    }

    @Test
    public void exitAsPeripheralSendsTheNodeAwayAndIgnoresItsWrites() {
        BluetoothDevice node = joinAsPeripheral();
        mesh.API_exit_mesh();
        assertArrayEquals(MeshService.exit_cmd, awaitNotified(2).get(1));
        // A welcome write after the exit is ignored, so no new status is reported.
        nodeWrites(node, bytes(0x01, 0x01));
        assertEquals(List.of(13, 11, 6), firstArgs("onMeshStatusChanged"));
        assertTrue(mesh.API_get_connection_status());   // until the node leaves
        shadowOf(gattServer()).notifyDisconnection(node);
        idle();
        assertEquals(List.of(13, 11, 6, 5), firstArgs("onMeshStatusChanged"));
        assertFalse(mesh.API_get_connection_status());
    }

    @Test
    public void removeDeviceSendsTheRemoveCommandAndReportsTheReply() {
        assertFalse(mesh.API_CMD_remove_device(VADDR));   // not joined
        joinAsCentral();
        deviceNotifies(bytes(0x01, 0x0a, 0x01, 0x00, 0x00, 0x80));   // the phone's own vaddr
        // A three-byte vaddr is refused.
        assertFalse(mesh.API_CMD_remove_device(bytes(1, 2, 3)));
        assertTrue(mesh.API_CMD_remove_device(VADDR));
        // The second frame after the login: 0x03, the target VADDR, 0x11 0x04, the own vaddr set
        // at the notify above, then PWD.
        assertArrayEquals(concat(bytes(0x03), VADDR, bytes(0x11, 0x04, 0x01, 0x00, 0x00, 0x80), PWD), awaitWritten(2).get(1));
        // The reply comes from the phone's own vaddr with 0x12 0x04, the removed VADDR and a
        // result byte 0, which onDeviceDeleted passes on.
        deviceNotifies(concat(bytes(0x03, 0x01, 0x00, 0x00, 0x80, 0x12, 0x04), VADDR, bytes(0x00)));
        Object[] deleted = last("onDeviceDeleted");
        assertArrayEquals(VADDR, (byte[]) deleted[1]);
        assertEquals((byte) 0, deleted[2]);
    }

    @Test
    public void resetDeviceAdvertisesTheResetCommand() {
        mesh.resetDevice(VADDR);
        // The reset needs no join: it advertises c0 ff 07 followed by the target vaddr.
        assertArrayEquals(concat(bytes(0xc0, 0xff, 0x07), VADDR), advert());
    }
}
