/*
 * Tests user data, OTA and PWM frames, first over the BLE link after a central join, then with the
 * BLE transport off. With BLE off, frames go to onDataGenerated and replies come in through
 * appLayerRecvData. Frames start with 3 and the destination, and own-address frames add the
 * address learned from the device's 0x01 0x0a notification.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

/** M17 user data, OTA and PWM frames over the mesh; M18 the same frames handed to the app instead. */
public class DataJobsTest extends JoinedMeshJobsBase {

    @Test
    public void dataChannelsOtaAndPwmOverTheMesh() {
        assertTrue(mesh.API_is_mesh_supported());
        assertEquals(20, mesh.API_get_mtu());
        joinAsCentral();
        // The MTU reads 20 before joining and 214 once joined.
        assertEquals(214, mesh.API_get_mtu());
        // The device tells the phone its own address, OWN, which the frames below use as their
        // source.
        deviceNotifies(concat(bytes(0x01, 0x0a), OWN));

        assertArrayEquals(concat(bytes(3), V, bytes(0x30), OWN, bytes(1, 2)),
                sent(() -> mesh.API_send_user_defined_data(V, (byte) 0x30, bytes(1, 2))));
        // The without-vaddr form leaves OWN out.
        assertArrayEquals(concat(bytes(3), V, bytes(0x31, 1, 2)),
                sent(() -> mesh.API_send_user_defined_data_without_vaddr(V, (byte) 0x31, bytes(1, 2))));
        // OTA data uses type 0xfd and OTA commands use 0xfc, both broadcast.
        assertArrayEquals(concat(bytes(3), BROADCAST, bytes(0xfd, 1, 2)), sent(() -> mesh.API_CMD_ota_data(bytes(1, 2))));
        assertArrayEquals(concat(bytes(3), BROADCAST, bytes(0xfc, 3)), sent(() -> mesh.API_CMD_ota_cmd(bytes(3))));
        assertArrayEquals(concat(bytes(3), V, bytes(0xa2), OWN, bytes(1, 2, 3, 4)),
                sent(() -> mesh.API_CMD_send_pwm(V, bytes(1, 2, 3, 4))));

        assertTrue(mesh.API_register_mesh_data_channel((byte) 0x30));
        // Data on a registered channel reaches onDataReceived with a flag that is true for this
        // broadcast frame and false for the frame sent to OWN.
        deviceNotifies(concat(bytes(3), BROADCAST, bytes(0x30, 9, 8)));
        deviceNotifies(concat(bytes(3), OWN, bytes(0x30, 7)));
        List<Object[]> got = calls("onDataReceived");
        assertArrayEquals(new Object[]{(byte) 0x30, bytes(9, 8), true}, got.get(0));
        assertArrayEquals(new Object[]{(byte) 0x30, bytes(7), false}, got.get(1));
        assertTrue(mesh.API_unregister_mesh_data_channel((byte) 0x30));
        // After unregistering, data on channel 0x30 is no longer reported.
        deviceNotifies(concat(bytes(3), OWN, bytes(0x30, 7)));
        assertEquals(2, calls("onDataReceived").size());

        // A 0x08 frame is a device log, reported with the linked device's address.
        deviceNotifies(bytes(0x08, 'l', 'o', 'g'));
        assertArrayEquals(new Object[]{DEVICE_MAC, "log".getBytes()}, last("onMeshLogReceived"));
    }

    @Test
    public void framesNeedAJoinAndTheirSizes() {
        assertFalse(mesh.API_send_user_defined_data(V, (byte) 0x30, bytes(1)));
        assertFalse(mesh.API_CMD_ota_data(bytes(1)));
        joinAsCentral();
        int before = RadioShadows.written.size();
        // A three-byte PWM value and a three-byte address are both refused, and nothing is
        // written.
        assertFalse(mesh.API_CMD_send_pwm(V, bytes(1, 2, 3)));
        assertFalse(mesh.API_send_user_defined_data_without_vaddr(bytes(1, 0, 0), (byte) 0x30, bytes(1)));
        assertEquals(before, RadioShadows.written.size());
    }

    @Test
    public void appLayerTransportCarriesTheFrames() {
        mesh.setDataTransmitByBLE(false);
        // Without BLE transport, ping works before any join.
        assertTrue(mesh.API_ping_all());
        assertTrue(mesh.API_send_user_defined_data_without_vaddr(V, (byte) 0x31, bytes(1)));
        List<Object> out = firstArgs("onDataGenerated");
        assertArrayEquals(concat(bytes(3), BROADCAST, bytes(0xfe, 0, 0, 0, 0)), (byte[]) out.get(0));
        assertArrayEquals(concat(bytes(3), V, bytes(0x31, 1)), (byte[]) out.get(1));
        // Nothing reaches the radio.
        assertEquals(0, RadioShadows.written.size());

        // A ping reply fed in from the app layer adds DEVICE_MAC to the node list.
        mesh.appLayerRecvData(pingReply(DEVICE_MAC, 1));
        assertEquals(DEVICE_MAC, mesh.API_get_list().get(0).btAddrStr);
        mesh.API_register_mesh_data_channel((byte) 0x30);
        mesh.appLayerRecvData(concat(bytes(3), V, bytes(0x30, 7)));
        assertArrayEquals(new Object[]{(byte) 0x30, bytes(7), false}, last("onDataReceived"));

        mesh.setDataTransmitByBLE(true);
        // Back on BLE and not joined, the ping fails.
        assertFalse(mesh.API_ping_all());
    }
}
