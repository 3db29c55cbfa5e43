/*
 * Tests channel configuration sent to a known device and channel control frames broadcast on the
 * mesh. Configuration goes through expect with an opcode and parameters, with the 6-byte address
 * reversed. Status 0x55 replies come back to onChannelConfigStatus as a list of 7-byte channel
 * entries. Control commands build channelFrame and use the phone's address as the source when none
 * is given.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** P14: channel configuration and channel control. */
public class ChannelJobsTest extends KnownDeviceJobsBase {
    static final byte[] M6 = {1, 2, 3, 4, 5, 6};
    static final byte[] M6_REVERSED = {6, 5, 4, 3, 2, 1};
    static final byte[] PHONE = macBytes(PHONE_MAC);

    /** Control mode 2 on one channel from the 6-byte source, broadcast. */
    static byte[] channelFrame(int channel, byte[] source, int opcode, byte[] params) {
        return concat(bytes(3, 0xff, 0xff, 0xff, 0xff, 0x20, 2, 1, channel, 0, 2), source, op(opcode), params);
    }

    @Test
    public void channelsAreAddedDeletedReadSetAndReportedByTheDevice() {
        joinWithDevice(2);
        // Add is 0x52 and delete is 0x57, with the address M6 sent as M6_REVERSED.
        expect(0x52, concat(bytes(1, 0, 3), M6_REVERSED), () -> mesh.channelAddDel(V, 0, (byte) 3, M6, true, (byte) 1));
        expect(0x57, concat(bytes(1, 0, 3), M6_REVERSED), () -> mesh.channelAddDel(V, 0, (byte) 3, M6, false, (byte) 0));
        expect(0x51, bytes(2, 0), () -> mesh.channelGet(V, 1));
        expect(0x60, concat(bytes(1, 0, 3, 0), M6_REVERSED), () -> mesh.channelSet(V, 0, (short) 3, M6, (byte) 1));

        // A status holding one whole entry yields a single ChannelConfigParameter for channel 3
        // and M6.
        status(1, 0x55, concat(bytes(0, 3), M6));
        Object[] cb = reported("onChannelConfigStatus");
        assertArrayEquals(new Object[]{(byte) 1, 0}, Arrays.copyOf(cb, 2));
        MeshFunc.ChannelConfigParameter channel = (MeshFunc.ChannelConfigParameter) ((List<?>) cb[2]).get(0);
        assertEquals(3, channel.channel);
        assertArrayEquals(M6, channel.btAddr);
        status(1, 0x55, concat(bytes(0, 3), M6, bytes(4)));   // not whole 7-byte entries
        assertEquals(1, calls("onChannelConfigStatus").size());
    }

    @Test
    public void channelControlsGoOutOnTheChannelFrameAndChannelMessagesReachTheApp() {
        joinWithDevice(1);
        assertArrayEquals(channelFrame(0, PHONE, 0x342, bytes(1)), sends(() -> mesh.channelOnoffSet((byte) 0, (byte) 1, null)));
        // The delta -100 goes out as the four little-endian bytes 9C FF FF FF.
        assertArrayEquals(channelFrame(0, PHONE, 0x365, bytes(0x9C, 0xFF, 0xFF, 0xFF)), sends(() -> mesh.channelLevelDeltaSet(-100, (byte) 1, null)));
        assertArrayEquals(channelFrame(0, PHONE, 0x3A0, bytes(200, 0, 0, 0)), sends(() -> mesh.channelTemperatureDeltaSet(200, (byte) 2, null)));
        assertArrayEquals(channelFrame(0, M6, 0x30B, bytes(5)), sends(() -> mesh.channelSceneRecall((byte) 1, (byte) 5, M6)));
        // The vendor opcode 0x8005 appears in the frame as op(0x0005), on channel 3.
        assertArrayEquals(channelFrame(3, M6, 0x0005, bytes(9)), sends(() -> mesh.channelVendorSend((byte) 3, (short) 0x8005, bytes(9), M6)));
        // A 4-byte source instead of 6 bytes sends nothing.
        assertSendsNothing(() -> mesh.channelOnoffSet((byte) 1, (byte) 1, new byte[4]));

        deviceNotifies(channelFrame(3, M6, 0x341, bytes(1)));
        // The source comes back as a reversed, colon-separated string, and the body starts with
        // opcode 0x341 as 0x41, 0x03.
        assertArrayEquals(new Object[]{"06:05:04:03:02:01", (byte) 3, bytes(0x41, 0x03, 1)}, last("onChannelMsgReceived"));
    }
}
