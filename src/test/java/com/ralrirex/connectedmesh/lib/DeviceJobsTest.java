/*
 * Tests device management, gateway IP, beacon and extra commands sent to NODE or to the broadcast
 * address, and the node replies that reach the app. Each command's frame is checked with
 * assertSent, and each reply is fed with nodeReplies and checked with assertFromNode. Malformed
 * input either sends nothing or drops the reply. Before joining, every command shown returns -4
 * and nothing is written or applied.
 */
package com.ralrirex.connectedmesh.lib;

import static com.ralrirex.connectedmesh.lib.MeshFunc.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** P16 device management, P17 gateway IP, P18 beacons and extras: commands and the nodes' replies. */
public class DeviceJobsTest extends UnitFrameJobsBase {
    /**
     * Address, mask and gateway, four bytes each, 12 bytes in all.
     */
    static final byte[] IP = bytes(192, 168, 1, 9, 255, 255, 255, 0, 192, 168, 1, 1);

    @Test
    public void exitDeleteRebootAndTheirReplies() {
        joined();
        assertEquals(0, mesh.exitDevice(NODE));
        // Exit carries the single byte 1.
        assertSent(NODE, PL_PROFILE_CORE_OP_CONFIG_EXIT_MESH, bytes(1));
        assertEquals(0, mesh.exitDeviceAll());
        assertSent(MeshService.broadcast_addr, PL_PROFILE_CORE_OP_CONFIG_EXIT_MESH, bytes(1));
        assertEquals(0, mesh.rebootDevice(NODE));
        // Reboot carries the mesh password.
        assertSent(NODE, PL_PROFILE_CORE_OP_CONFIG_REBOOT, PWD);
        // delete: the opcode from the ack mode, the password and the flag
        mesh.deleteDevice(NODE, 1, (byte) 3); // no such ack mode: nothing sent
        mesh.deleteDevice(NODE, 1, (byte) 0);
        // Ack mode 0 gives the unacknowledged delete, followed by the password and the flag 1.
        assertSent(NODE, PL_PROFILE_CORE_OP_CONFIG_DELETE_MESH_UNACK, concat(PWD, bytes(1)));
        mesh.deleteDevice(NODE, 0, (byte) 1);
        // Ack mode 1 gives the plain delete and ack mode 2 gives the ack-all form.
        assertSent(NODE, PL_PROFILE_CORE_OP_CONFIG_DELETE_MESH, concat(PWD, bytes(0)));
        mesh.deleteDevice(NODE, 0, (byte) 2);
        assertSent(NODE, PL_PROFILE_CORE_OP_CONFIG_DELETE_MESH_ACKALL, concat(PWD, bytes(0)));

        nodeReplies(NODE, PL_PROFILE_CORE_OP_CONFIG_EXIT_MESH_STATUS, bytes(0));
        nodeReplies(NODE, PL_PROFILE_CORE_OP_CONFIG_REBOOT_STATUS, bytes(1));
        nodeReplies(NODE, PL_PROFILE_CORE_OP_CONFIG_DELETE_MESH_STATUS, bytes(2));
        // Each status byte reaches its own callback together with the node.
        assertFromNode("onDeviceExited", (byte) 0);
        assertFromNode("onDeviceRebooted", (byte) 1);
        assertFromNode("onDeviceDeleted", (byte) 2);
    }

    @Test
    public void readTheGatewaysIpInfoAndSettings() {
        joined();
        assertEquals(0, mesh.getIpInfo(NODE));
        assertSent(NODE, PL_PROFILE_CORE_OP_GATEWAY_GET_IP_CURRENT_INFO, bytes());
        assertEquals(0, mesh.getIpSetting(NODE));
        assertSent(NODE, PL_PROFILE_CORE_OP_GATEWAY_GET_IP_SET_INFO, bytes());

        // The current-IP reply passes its 14 bytes through unchanged.
        nodeReplies(NODE, PL_PROFILE_CORE_OP_GATEWAY_IP_CURRENT_INFO_RESP, concat(IP, bytes(1, 0)));
        nodeReplies(NODE, PL_PROFILE_CORE_OP_GATEWAY_IP_CURRENT_INFO_RESP, IP); // under 14 bytes: dropped
        // The setting reply is accepted with 12 bytes.
        nodeReplies(NODE, PL_PROFILE_CORE_OP_GATEWAY_IP_SET_INFO_RESP, IP);
        assertFromNode("onIpCurrentGet", (Object) concat(IP, bytes(1, 0)));
        assertFromNode("onIpSettingGet", (Object) IP);
    }

    @Test
    public void setTheGatewayToDhcpOrAStaticAddress() {
        joined();
        // DHCP with 0 sends no payload, while 1 sends the byte 1.
        mesh.setIpDHCP(NODE, (byte) 0);
        assertSent(NODE, PL_PROFILE_CORE_OP_GATEWAY_SET_DHCP, bytes());
        mesh.setIpDHCP(NODE, (byte) 1);
        assertSent(NODE, PL_PROFILE_CORE_OP_GATEWAY_SET_DHCP, bytes(1));
        mesh.setIpStatic(NODE, bytes(1, 2, 3), (byte) 0); // not 12 bytes: nothing sent
        // Static with flag 0 sends only the 12 bytes, while flag 1 appends a 1.
        mesh.setIpStatic(NODE, IP, (byte) 0);
        assertSent(NODE, PL_PROFILE_CORE_OP_GATEWAY_SET_IP_INFO, IP);
        mesh.setIpStatic(NODE, IP, (byte) 1);
        assertSent(NODE, PL_PROFILE_CORE_OP_GATEWAY_SET_IP_INFO, concat(IP, bytes(1)));

        nodeReplies(NODE, PL_PROFILE_CORE_OP_GATEWAY_SET_IP_INFO_RESP, bytes(0));
        assertFromNode("onIpSetStatus", (byte) 0);
    }

    @Test
    public void beacons() {
        joined();
        mesh.startRemoteBeacon(NODE, (byte) 5, (short) 0x0102, bytes()); // no data: nothing sent
        assertEquals(0, mesh.startRemoteBeacon(NODE, (byte) 5, (short) 0x0102, bytes(0xaa, 0xbb)));
        // Type 5, then 0x0102 low byte first, then the data.
        assertSent(NODE, PL_PROFILE_CORE_OP_CONFIG_REMOTE_BEACON, bytes(5, 2, 1, 0xaa, 0xbb));
        assertEquals(0, mesh.getMeshBeacon(NODE));
        assertSent(NODE, PL_PROFILE_CORE_OP_CONFIG_MESH_BEACON_GET, bytes());
        mesh.setMeshBeacon(NODE, (byte) 5, (short) 0x0102, (byte) 1, null, null, (byte) 3);
        // Without words and payload, only the type byte goes out.
        assertSent(NODE, PL_PROFILE_CORE_OP_CONFIG_MESH_BEACON_SET, bytes(5));
        mesh.setMeshBeacon(NODE, (byte) 5, (short) 0x0102, (byte) 1, bytes(9), bytes(1, 2, 3), (byte) 3); // not in words
        // Two-byte words and a four-byte payload are accepted and packed into a 78-byte frame.
        assertEquals(0, mesh.setMeshBeacon(NODE, (byte) 5, (short) 0x0102, (byte) 1, bytes(9, 8), bytes(1, 2, 3, 4), (byte) 3));
        byte[] set = new byte[78]; // ts in a 31-byte field, repeat count, words, payload in a 40-byte field
        System.arraycopy(bytes(5, 2, 1, 1, 2, 9, 8), 0, set, 0, 7);
        System.arraycopy(bytes(3, 1, 1, 2, 3, 4), 0, set, 36, 6);
        assertSent(NODE, PL_PROFILE_CORE_OP_CONFIG_MESH_BEACON_SET, set);
    }

    @Test
    public void batteryCacheThirdPartyAddressAndReconfigure() {
        joined();
        assertEquals(0, mesh.getBatterCache(NODE));
        assertSent(NODE, PL_PROFILE_CORE_OP_CONFIG_GET_BATTERY_CACHE, bytes());
        assertEquals(0, mesh.get3rdBtaddr(NODE));
        assertSent(NODE, PL_PROFILE_CORE_OP_CONFIG_3RD_BTADDR_GET, bytes());
        mesh.set3rdBtaddr(NODE, bytes(1, 2, 3, 4, 5)); // not 6 bytes: nothing sent
        assertEquals(0, mesh.set3rdBtaddr(NODE, bytes(1, 2, 3, 4, 5, 6)));
        // The six address bytes are followed by 3.
        assertSent(NODE, PL_PROFILE_CORE_OP_CONFIG_3RD_BTADDR_SET, bytes(1, 2, 3, 4, 5, 6, 3));
        assertEquals(0, mesh.setReconfigKeepSetting(NODE));
        assertSent(NODE, PL_PROFILE_CORE_OP_CONFIG_RECONFIG_KEEP_SETTING_SET, bytes());

        nodeReplies(NODE, PL_PROFILE_CORE_OP_CONFIG_BATTERY_CACHE_STATUS, bytes(80, 1));
        nodeReplies(NODE, PL_PROFILE_CORE_OP_CONFIG_3RD_BTADDR_STATUS, bytes(0, 1, 2, 3, 4, 5, 6));
        nodeReplies(NODE, PL_PROFILE_CORE_OP_CONFIG_RECONFIG_KEEP_SETTING_STATUS, bytes());
        assertFromNode("onBatteryCacheStatus", (Object) bytes(80, 1));
        // The 3rd-address status splits into a status byte and the six address bytes.
        assertFromNode("on3rdBtAddrStatus", (byte) 0, bytes(1, 2, 3, 4, 5, 6));
        assertFromNode("onReconfigKeepSettingStatus");
    }

    @Test
    public void notJoinedNothingIsSentOrAppliedLocally() {
        // Not joined, so each command returns -4.
        assertEquals(-4, mesh.exitDeviceAll());
        assertEquals(-4, mesh.deleteDevice(NODE, 1, (byte) 0));
        assertEquals(-4, mesh.setIpDHCP(NODE, (byte) 1));
        assertEquals(-4, mesh.setMeshBeacon(NODE, (byte) 5, (short) 1, (byte) 1, null, null, (byte) 3));
        assertEquals(-4, mesh.vendorSend(NODE, 0, 5, bytes(1)));
        // joined, this would also turn group 0 on locally and report it
        assertEquals(-4, mesh.oneCmdMultiControl(bytes(4, 1, 0x41, 0x03, 1, 2, 3, 0)));
        assertEquals(-4, mesh.multiControl(bytes(1)));
        // Nothing is written to the link, and no local onoff status is reported.
        assertEquals(0, awaitWritten(0).size());
        assertEquals(0, calls("onOnoffStatus").size());
    }
}
