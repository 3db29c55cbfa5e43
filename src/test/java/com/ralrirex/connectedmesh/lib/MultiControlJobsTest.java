/*
 * Checks that the two TLV multi-control calls write a single broadcast frame and also update the
 * locally known nodes. Each payload is built from TLVs: a command TLV (type 1), a target TLV (type
 * 2), or per-node (type 4) and per-group (type 5) TLVs that each carry their own command. Each
 * expected frame is 03 ff ff ff ff 20, the mode (3 or 4), OWN_SRC, then the payload unchanged. The
 * last test feeds such frames back as notifications, led by a type 0 source TLV, to check that
 * incoming ones are applied too.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrirex.connectedmesh.lib.util.DeviceBean;

import org.junit.Test;

import java.util.Arrays;

/** P19: TLV multi-control frames (mode 3 one command, mode 4 a command per target), also applied locally. */
public class MultiControlJobsTest extends UnitFrameJobsBase {
    static final String MAC2 = "F0:AC:D7:44:55:66";
    /**
     * The eight bytes each expected frame carries between the mode byte and the TLV payload.
     */
    static final byte[] OWN_SRC = bytes(7, 0, 0, 1, 0, 0, 0, 0);

    /** length (type + value), type, value */
    static byte[] tlv(int type, byte[] value) {
        // The length counts the type byte, so tlv(1, bytes(0x41, 0x03, 1)) gives 04 01 41 03 01.
        return concat(bytes(value.length + 1, type), value);
    }

    @Test
    public void oneCommandToSeveralNodes() {
        joined();
        DeviceBean a = knownNode(DEVICE_MAC, NODE, 2);
        DeviceBean b = knownNode(MAC2, bytes(5, 6, 7, 8), 1);
        // Each target in the type 2 TLV is a reversed MAC and a little-endian unit mask, so 2, 0
        // selects unit 1 and 1, 0 selects unit 0.
        byte[] data = concat(tlv(1, bytes(0x41, 0x03, 1)), // onoff set, on; to unit 1 of one node and unit 0 of another
                tlv(2, concat(macBytes(DEVICE_MAC), bytes(2, 0), macBytes(MAC2), bytes(1, 0))));
        assertEquals(0, mesh.oneCmdMultiControl(data));
        assertArrayEquals(concat(bytes(3, 0xff, 0xff, 0xff, 0xff, 0x20, 3), OWN_SRC, data), next());

        // Unit 0 of the first node stays off because mask 2 leaves it out.
        assertFalse(a.unitInfoList.get(0).onoff);
        assertTrue(a.unitInfoList.get(1).onoff);
        assertTrue(b.unitInfoList.get(0).onoff);
        assertEquals(2, calls("onOnoffStatus").size());
        // One status is reported per target; the last one is for MAC2, unit 0, on, with no group
        // list.
        assertArrayEquals(new Object[]{(byte) 2, macBytes(MAC2), (byte) 0, (byte) 1, null}, last("onOnoffStatus"));
    }

    @Test
    public void aCommandPerNodeOrGroup() {
        joined();
        DeviceBean a = knownNode(DEVICE_MAC, NODE, 1);
        DeviceBean b = knownNode(MAC2, bytes(5, 6, 7, 8), 1);
        // Unit 0 of the second node joins group 9 and starts on, so the group-off command shows up
        // as a change.
        b.unitInfoList.get(0).groupList.add(9);
        b.unitInfoList.get(0).onoff = true;
        // Level 0x1234 is sent little-endian as 34 12 after opcode 0x0361.
        byte[] data = concat(tlv(4, concat(macBytes(DEVICE_MAC), bytes(1, 0, 0x61, 0x03, 0x34, 0x12))), // level set
                tlv(5, bytes(9, 0x41, 0x03, 0))); // group 9 off
        assertEquals(0, mesh.multiControl(data));
        assertArrayEquals(concat(bytes(3, 0xff, 0xff, 0xff, 0xff, 0x20, 4), OWN_SRC, data), next());

        assertEquals(0x1234, a.unitInfoList.get(0).level);
        assertTrue(a.unitInfoList.get(0).onoff);
        assertFalse(b.unitInfoList.get(0).onoff);
        assertArrayEquals(new Object[]{(byte) 2, macBytes(DEVICE_MAC), (byte) 0, (short) 0x1234}, last("onLevelStatus"));
        // A group target is reported with a null MAC and the group list [9].
        assertArrayEquals(new Object[]{(byte) 1, null, (byte) 0, (byte) 0, Arrays.asList(9)}, last("onOnoffStatus"));
    }

    @Test
    public void tlvFramesFromTheMesh() {
        joined();
        DeviceBean a = knownNode(DEVICE_MAC, NODE, 1);
        DeviceBean b = knownNode(MAC2, bytes(5, 6, 7, 8), 1);
        // The same header the phone writes for mode 3, received here from the node.
        byte[] head = bytes(3, 0xff, 0xff, 0xff, 0xff, 0x20, 3);
        // a node's onoff status (0x0344) for its unit 0, after a lux TLV (type 6)
        deviceNotifies(concat(head, tlv(0, concat(bytes(0, 1), NODE)), tlv(6, bytes(0x10, 0)), tlv(1, bytes(0x44, 0x03, 1))));
        assertTrue(a.unitInfoList.get(0).onoff);
        assertFromNode("onOnoffStatus", (byte) 0, (byte) 1, null);
        // a controller's onoff set to the broadcast MAC reaches every node; a bad source TLV nothing
        byte[] toAll = concat(tlv(1, bytes(0x42, 0x03, 1)), tlv(2, bytes(0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 1, 0)));
        // A type 1 TLV where the source TLV (type 0) should be, so the whole frame is ignored and
        // the node stays off.
        deviceNotifies(concat(head, tlv(1, bytes(0, 1, 9, 9, 9, 9)), toAll));
        assertFalse(b.unitInfoList.get(0).onoff);
        deviceNotifies(concat(head, tlv(0, bytes(0, 1, 9, 9, 9, 9)), toAll));
        assertTrue(b.unitInfoList.get(0).onoff);
        assertArrayEquals(new Object[]{(byte) 1, null, (byte) 0, (byte) 1, null}, last("onOnoffStatus"));
    }
}
