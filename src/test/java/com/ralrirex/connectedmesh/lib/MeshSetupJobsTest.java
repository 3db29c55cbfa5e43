/*
 * Checks the adverts the phone sends for mesh setup and the reading of scanned adverts.
 * advertised() idles the looper and returns the manufacturer data of the running advert, or null
 * when there is none, so each test compares the whole payload after a call. Payloads begin with
 * 0xc0 or 0xc1, then 0xff and a type byte, such as 0x0d for create mesh, then that type's fields.
 * flow_control_enable is a static switch that changes both the adverts built and the scanned
 * adverts accepted.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

/** M4 mesh info, M5 creating a mesh and M14 discoverable control: the adverts the phone sends. */
public class MeshSetupJobsTest extends MeshTestBase {
    /**
     * Eight bytes, the length the long-password beacon needs.
     */
    static final byte[] LONG_PWD = {1, 2, 3, 4, 5, 6, 7, 8};

    ShadowBluetoothLeAdvertiser advertiser() {
        return shadowOf(adapter.getBluetoothLeAdvertiser());
    }

    /** The manufacturer data the phone advertises now (company 0000), or null when it is silent. */
    byte[] advertised() {
        // Idling first lets a pending start or stop of advertising run.
        idle();
        // Manufacturer id 0 is the key under which these adverts carry their data.
        return advertiser().getAdvertisementRequestCount() == 0 ? null
                : advertiser().getLastAdvertisingData().getManufacturerSpecificData().get(0);
    }

    @Test
    public void createMeshAdvertisesTheMeshInfoUntilExited() {
        // The homeid and password are stored, and get returns them joined.
        assertTrue(mesh.API_set_mesh_info(HOMEID, PWD, (byte) 5));
        assertArrayEquals(concat(HOMEID, PWD), mesh.API_get_mesh_info());
        mesh.API_create_mesh();
        // Create mesh uses type 0x0d followed by homeid, password and channel 5.
        assertArrayEquals(concat(bytes(0xc0, 0xff, 0x0d), HOMEID, PWD, bytes(5)), advertised());
        assertArrayEquals(new Object[]{0}, last("onAdvertiseCallback"));
        mesh.API_exit_create_mesh();
        // Once exited, nothing is advertised.
        assertNull(advertised());
    }

    @Test
    public void encryptedCreateFormsCarrySetDataChannelAndSum() {
        MeshService.flow_control_enable = true;
        assertTrue(mesh.API_set_mesh_info(HOMEID, PWD, (byte) 5));
        byte[] setData = concat(HOMEID, PWD, bytes(5, 0xb4, 0)); // stand-in "encryption", channel, sum 0x00b4
        mesh.API_create_mesh_encry();
        // This form uses type 0x21, and its set data ends with channel 5 and the two-byte sum
        // 0xb4, 0.
        assertArrayEquals(concat(bytes(0xc1, 0xff, 0x21), setData), advertised());
        mesh.API_exit_create_mesh();
        mesh.API_create_mesh_encry((short) 0x05b9, (short) 0x1112);
        // The form given two shorts uses type 0x24 with the same set data.
        assertArrayEquals(concat(bytes(0xc1, 0xff, 0x24), setData), advertised());
        mesh.API_exit_create_mesh();
        mesh.API_create_mesh_with_groupAdd(300);
        // The group-add form appends five bytes after the set data.
        assertArrayEquals(concat(bytes(0xc1, 0xff, 0x21), setData, bytes(0x17, 0, 44, 0xff, 0xff)), advertised());
    }

    @Test
    public void remoteBeaconSetDataIsAWholeAdvertisingStructure() {
        assertTrue(mesh.API_set_mesh_info(HOMEID, PWD, (byte) 5));
        // A whole advertising structure: its length byte 23 counts the bytes after it, 0xff marks
        // manufacturer data and 0xb9, 0x05 is company id 0x05b9, followed by the set data and the
        // phone's MAC.
        assertArrayEquals(concat(bytes(23, 0xff, 0xb9, 0x05, 0xc0, 0xff, 0x21), HOMEID, PWD, bytes(5, 0xb4, 0),
                macBytes(PHONE_MAC)), mesh.genRemoteBeaconMeshSetData(macBytes(PHONE_MAC)));
        // Without long-password mesh info there is nothing to build.
        assertNull(mesh.genRemoteBeaconMeshSetDataLongPwd());

        assertTrue(mesh.apiSetVariablePwdMeshInfo(HOMEID, LONG_PWD, (byte) 5));
        // homeid, pwd, channel and their sum 0x00d3, encrypted as two 8-byte halves
        assertArrayEquals(concat(bytes(30, 0xff, 0xb9, 0x05, 0xc0, 0xff, 0x23, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff,
                0x2a, 0x8e), HOMEID, LONG_PWD, bytes(5, 0xd3, 0, 0)), mesh.genRemoteBeaconMeshSetDataLongPwd());
    }

    @Test
    public void meshInfoNeedsFourByteHomeidAndPasswordOfItsKind() {
        assertTrue(mesh.API_set_mesh_info(HOMEID, PWD, (byte) 0));
        // A three-byte homeid is refused, as is a five-byte password on the next line.
        assertFalse(mesh.API_set_mesh_info(bytes(1, 2, 3), PWD, (byte) 0));
        assertFalse(mesh.API_set_mesh_info(HOMEID, bytes(1, 2, 3, 4, 5), (byte) 0));
        assertFalse(mesh.apiSetVariablePwdMeshInfo(HOMEID, bytes(1, 2, 3), (byte) 0));
        assertFalse(mesh.apiSetVariablePwdMeshInfo(HOMEID, null, (byte) 0));
        // The refused calls leave the first mesh info in place.
        assertArrayEquals(concat(HOMEID, PWD), mesh.API_get_mesh_info());

        assertTrue(mesh.apiSetVariablePwdMeshInfo(bytes(9, 8, 7, 6), bytes(1, 2, 3, 4, 5, 6), (byte) 0));
        // A six-byte password is padded with zeros to eight bytes in the stored info.
        assertArrayEquals(bytes(9, 8, 7, 6, 0, 0, 0, 0), mesh.API_get_mesh_info());
        assertNull(mesh.genRemoteBeaconMeshSetDataLongPwd()); // the long-password beacon takes 8 bytes only
    }

    @Test
    public void homeidFromScanNeedsAMeshVendorAndTheFlowControlMarker() {
        byte[] adv = meshAdv(2, HOMEID, DEVICE_MAC, bytes(0, 0));
        // The homeid comes back as a decimal string.
        assertEquals("1144201745", mesh.API_get_mesh_homeid_from_scan(DEVICE_MAC, adv));
        // The same homeid is read from a marker-0x82 advert sent from a 00:95:69 address.
        assertEquals("1144201745", mesh.API_get_mesh_homeid_from_scan("00:95:69:01:02:03",
                adStructure(0xff, concat(bytes(0xff, 0xff, 0xc0, 0xff, 0x82), HOMEID))));
        // The same advert checked against another MAC gives null.
        assertNull(mesh.API_get_mesh_homeid_from_scan("11:22:33:44:55:66", adv));
        // Marker 5 is not accepted.
        assertNull(mesh.API_get_mesh_homeid_from_scan(DEVICE_MAC, adStructure(0xff, concat(bytes(0xff, 0xff, 0xc0, 0xff, 5), HOMEID))));
        MeshService.flow_control_enable = true;
        // With flow control on, the earlier advert is refused and one with the 0xc1 header and
        // marker 1 is read.
        assertNull(mesh.API_get_mesh_homeid_from_scan(DEVICE_MAC, adv));
        assertEquals("1144201745", mesh.API_get_mesh_homeid_from_scan(DEVICE_MAC,
                adStructure(0xff, concat(bytes(0xff, 0xff, 0xc1, 0xff, 1), HOMEID))));
    }

    @Test
    public void discoverableControlAdvertisesForOneSecond() {
        byte[] target = macBytes(DEVICE_MAC);
        mesh.discoverableControl(target, (short) 0x1234, bytes(0xaa));
        // Type 0x23 carries the target MAC, sequence 0, the id 0x1234 as 0x34, 0x12 and then the
        // extra bytes.
        assertArrayEquals(concat(bytes(0xc0, 0xff, 0x23), target, bytes(0, 0x34, 0x12, 0xaa)), advertised());
        idleFor(999);
        // The advert is still running at 999 ms; one more millisecond stops it.
        assertEquals(1, advertiser().getAdvertisementRequestCount());
        idleFor(1);
        assertNull(advertised());

        mesh.discoverableControl(target, (short) 0x1234, bytes());
        // The sequence byte has moved to 1, and empty extra bytes add nothing.
        assertArrayEquals(concat(bytes(0xc0, 0xff, 0x23), target, bytes(1, 0x34, 0x12)), advertised());
        // Clearing the timeout keeps the advert running past one second.
        mesh.clearDiscoverableControlTimeout();
        idleFor(2000);
        assertEquals(1, advertiser().getAdvertisementRequestCount());

        mesh.discoverableControl(target, (short) 0x1234, bytes());
        mesh.API_exit_create_mesh();
        mesh.API_create_mesh(); // another advert cancels the pending stop
        idleFor(2000);
        // The create-mesh advert (type 0x0d) is still running after two seconds.
        assertEquals(0x0d, advertised()[2]);

        // the sequence runs up to 0xfe, then starts again at 0
        for (int i = 3; i <= 0xfe; i++) mesh.discoverableControl(target, (short) 0x1234, bytes());
        assertEquals((byte) 0xfe, advertised()[9]);
        mesh.discoverableControl(target, (short) 0x1234, bytes());
        // One more call wraps the sequence to 0.
        assertEquals(0, advertised()[9]);
    }

    @Test
    public void discoverableAdvertIsRecognised() {
        // A discoverable advert has type 0x09 after 0xc0, 0xff.
        assertTrue(mesh.API_is_in_discoverable(adStructure(0xff, bytes(0xff, 0xff, 0xc0, 0xff, 0x09, 1, 0xb9, 0x05, 0x12, 0x11))));
        // A regular mesh advert is not recognised as discoverable.
        assertFalse(mesh.API_is_in_discoverable(meshAdv(2, HOMEID, DEVICE_MAC, bytes(0, 0))));
    }
}
