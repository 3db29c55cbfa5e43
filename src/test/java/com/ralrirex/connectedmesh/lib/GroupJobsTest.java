/*
 * Checks group commands on a device that joinWithDevice puts straight into the list. Each command
 * is expected to write one unit frame to V with unit mask 1. Status frames from V are parsed back
 * into the bean's per-unit groupList and reported through callbacks. Group names are set, echoed
 * by status 0x4A and kept per home, keyed by the hex string of HOMEID. The last case drives the
 * name fetch from a ping status: a newer name version causes a 0x46 get, and the management status
 * goes to start, then finish or timeout.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.Util;

import org.junit.Test;

import java.util.Arrays;

/** P8: groups and group names. */
public class GroupJobsTest extends KnownDeviceJobsBase {
    static final byte[] HALL = "Hall".getBytes();

    @Test
    public void setGroupsSendsTheBitmapAndTheGroupStatusFillsTheUnit() {
        joinWithDevice(2);
        // In the bitmap, byte 0 = 0x02 sets bit 1, which is group 1, and byte 1 = 0x04 sets bit 2
        // of the second byte, which is 8 + 2 = group 10. The array is padded to 32 bytes, room for
        // 256 groups.
        byte[] bitmap = Arrays.copyOf(bytes(0x02, 0x04), 32);   // groups 1 and 10
        expect(0x11, concat(bitmap, bytes(2, 0)), () -> mesh.setGroups(V, 1, Arrays.asList(1, 10), (byte) 1));
        expect(0x10, bytes(1), () -> mesh.getGroup(V, 1));
        // The status from unit 1 carries the same bitmap, which is decoded back to [1, 10] in
        // unitInfoList index 1.
        status(1, 0x14, bitmap);
        assertEquals(Arrays.asList(1, 10), bean.unitInfoList.get(1).groupList);
        // The fifth argument is the very bean from the list, not a copy.
        assertSame(bean, last("onGroupStatus")[4]);
    }

    @Test
    public void groupAddAndDeleteFollowTheAckModeAndTheStatusUnitMask() {
        joinWithDevice(2);
        // Row 0 holds the add opcodes and row 1 the delete opcodes, one column for each ack mode
        // 0, 1 and 2.
        int[][] opcodes = {{0x17, 0x16, 0x18}, {0x1B, 0x1A, 0x1C}};
        for (int step = 0; step < 3; step++) {
            byte s = (byte) step;
            expect(opcodes[0][step], bytes(7, 2, 0), () -> mesh.addGroups(V, 1, 7, s));
            expect(opcodes[1][step], bytes(7, 2, 0), () -> mesh.delGroups(V, 1, 7, s));
        }
        // Ack mode 3 is outside 0..2, so the next frame on the radio is the time get that follows.
        assertSendsNothing(() -> mesh.addGroups(V, 1, 7, (byte) 3));

        // The mask byte 3 has bits 0 and 1 set, so group 7 goes into both units.
        status(0, 0x19, bytes(0, 7, 3, 0));
        assertEquals(Arrays.asList(7), bean.unitInfoList.get(0).groupList);
        assertEquals(Arrays.asList(7), bean.unitInfoList.get(1).groupList);
        // Mask 2 has only bit 1 set, so group 7 leaves unit 0 and stays in unit 1. The mask gives
        // the full set of units that hold the group.
        status(0, 0x19, bytes(0, 7, 2, 0));
        assertEquals(Arrays.asList(), bean.unitInfoList.get(0).groupList);
        assertEquals(Arrays.asList(7), bean.unitInfoList.get(1).groupList);
        assertArrayEquals(new Object[]{(byte) 0, (byte) 7, bean}, reported("onGroupStatus"));

        // an unacknowledged delete to everyone is applied to the list at once
        mesh.delGroups(MeshService.broadcast_addr, 1, 7, (byte) 0);
        assertEquals(Arrays.asList(), bean.unitInfoList.get(1).groupList);
        // For this change, applied locally, the callback's addr argument is null.
        assertNull(last("onGroupStatus")[1]);
    }

    @Test
    public void groupNameSetAndItsStatusKeepTheNameForTheHome() {
        joinWithDevice(1);
        String home = Util.byte2HexStr(HOMEID);
        // The parameters are group 3, version 2 as a little-endian short (2, 0), name length 4,
        // then the name bytes.
        expect(0x47, concat(bytes(3, 2, 0, 4), HALL), () -> mesh.groupNameSet(V, (byte) 3, (short) 2, HALL, (byte) 1));

        // The status echoes a leading 0 and then the same group, version, length and name.
        status(0, 0x4A, concat(bytes(0, 3, 2, 0, 4), HALL));
        assertArrayEquals(new Object[]{(byte) 0, 3, "Hall"}, reported("onGroupNameChanged"));
        GroupNameManagement.GroupNameInfo info = mesh.groupNameManagementGet(home).groupList.get(0);
        assertEquals(Arrays.asList(3, 2, "Hall"), Arrays.asList(info.groupId, info.version, info.name));
        mesh.groupNameManagementClear(home, 3);
        assertEquals(0, mesh.groupNameManagementGet(home).groupList.size());
        // A 31-byte name is rejected with PL_INPUT_ERR.
        assertEquals(Util.PL_INPUT_ERR, mesh.groupNameSet(V, (byte) 3, (short) 6, new byte[31], (byte) 1));
    }

    @Test
    public void groupNamesReportedInPingStatusAreFetchedOnceAllDevicesAnswered() {
        joinAsCentral();
        awaitWritten(1);
        deviceNotifies(bytes(1, 2, 0, 0, 0, 0, 0, 0, 1, 0));   // one device in the mesh
        awaitWritten(2);   // the sync time get it asks for
        byte[] basic = concat(bytes(16, 0, 0x01, 0xF1, 1, 0, 0xB9, 0x05, 0x01, 0xF1), macBytes("F0:AC:D7:00:00:21"), bytes(1));
        byte[] nameGet = unitFrame(V, 1, 0x46, bytes(3));

        // The tail names group 3 at version 4 (bytes 4, 0), which matches the version in the later
        // 0x4A status. Because that name is unknown, the library sends the 0x46 get for group 3.
        assertArrayEquals(nameGet, sends(() -> status(0, 4, concat(basic, bytes(5, 4, 1, 3, 4, 0)))));
        assertEquals(Arrays.asList(GroupNameManagement.GroupNameManagementStart), firstArgs("onGroupManagementStatusChanged"));

        status(0, 0x4A, concat(bytes(0, 3, 4, 0, 4), HALL));
        assertEquals(GroupNameManagement.GroupNameManagementFinish, last("onGroupManagementStatusChanged")[0]);
        assertEquals("Hall", mesh.groupNameManagementGet(Util.byte2HexStr(HOMEID)).groupList.get(0).name);

        // a newer version is fetched again; no answer ends the run after 5 s
        assertArrayEquals(nameGet, sends(() -> status(0, 4, concat(basic, bytes(5, 4, 1, 3, 5, 0)))));
        idleFor(5000);
        assertEquals(GroupNameManagement.GroupNameManagementTimeout, last("onGroupManagementStatusChanged")[0]);
    }
}
