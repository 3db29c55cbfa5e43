/*
 * Checks vendor commands sent to one node or to groups, and replies parsed back into
 * onVendorDataReceived. The send tests compare whole written frames. Group frames go to broadcast
 * address 0xffffffff with mode 1, a group count and the group ids.
 */
package com.ralrirex.connectedmesh.lib;

import static com.ralrirex.connectedmesh.lib.MeshFunc.PL_PROFILE_CORE_OP_VENDOR_START;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

/** P15: vendorSend* and vendor replies (opcodes from 0x8000) -> onVendorDataReceived. */
public class VendorJobsTest extends UnitFrameJobsBase {
    /**
     * The frames below carry this as 0x05, 0x80, so the vendor range starts at 0x8000.
     */
    static final int VENDOR_5 = PL_PROFILE_CORE_OP_VENDOR_START + 5;

    @Test
    public void vendorCommandToANodeAndItsReply() {
        joined();
        assertEquals(0, mesh.vendorSend(NODE, 0, 5, bytes(0xaa, 0xbb)));
        assertSent(NODE, VENDOR_5, bytes(0xaa, 0xbb));

        // The reply uses the next opcode. It carries no groups, so the last callback argument is
        // null.
        nodeReplies(NODE, VENDOR_5 + 1, bytes(0xcc, 0xdd));
        assertFromNode("onVendorDataReceived", (short) (VENDOR_5 + 1), bytes(0xcc, 0xdd), null);
    }

    @Test
    public void groupVendorCommandsAndAGroupReplyCarryTheGroups() {
        joined();
        mesh.vendorSendGroup((byte) 7, (short) 5, bytes(0xaa)); // mode 1, 1 group: 7, unit 0, from vaddr 0
        // After the mode byte 1 come count 1 and group 7. The 0x05, 0x80 near the end is the
        // opcode, little-endian.
        assertArrayEquals(bytes(3, 0xff, 0xff, 0xff, 0xff, 0x20, 1, 1, 7, 0, 1, 0, 0, 0, 0, 0x05, 0x80, 0xaa), next());
        mesh.vendorSendGroups(Arrays.asList(1, 2), (short) 5, bytes(0xaa));
        // Two groups make count 2 followed by 1 and 2, which shifts the remaining bytes by one.
        assertArrayEquals(bytes(3, 0xff, 0xff, 0xff, 0xff, 0x20, 1, 2, 1, 2, 0, 1, 0, 0, 0, 0, 0x05, 0x80, 0xaa), next());

        deviceNotifies(concat(bytes(3, 0xff, 0xff, 0xff, 0xff, 0x20, 1, 1, 7, 0, 1), NODE, bytes(0x05, 0x80, 0xee)));
        // A group reply hands its group ids to the callback as a list.
        assertFromNode("onVendorDataReceived", (short) VENDOR_5, bytes(0xee), Arrays.asList(7));
    }
}
