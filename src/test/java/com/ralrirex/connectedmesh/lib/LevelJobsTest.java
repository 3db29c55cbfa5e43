package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrirex.connectedmesh.lib.util.Util;

import org.junit.Test;

import java.util.Arrays;

/** P3: level, level range, default transition time, power-up state, lightness range. */
public class LevelJobsTest extends ProfileJobsBase {

    @Test
    public void levelSetAndItsStatus() {
        join();
        addDevice();
        // level, transition time (4), delay (2)
        assertArrayEquals(unit(DEV, 1, 0x361, 0x34, 0x12, 10, 0, 0, 0, 3, 0), sent(() -> mesh.levelSet(DEV, 0, (short) 0x1234, 10, 3, (byte) 1)));
        reply(DEV, 0, 0x364, bytes(0, 0x20));
        assertEquals(0x2000, unitOf(0).level);
        assertTrue(unitOf(0).onoff);
        Object[] s = last("onLevelStatus");
        assertEquals(Arrays.asList((byte) 1, (byte) 0, (short) 0x2000), Arrays.asList(s[0], s[2], s[3]));
        // level 0 turns the unit off and keeps the last level
        reply(DEV, 0, 0x364, bytes(0, 0));
        assertFalse(unitOf(0).onoff);
        assertEquals(0x2000, unitOf(0).level);
    }

    @Test
    public void ackModesOfTheSetCommands() {
        join();
        addDevice();
        ackModes(0x361, op -> unit(DEV, 2, op, 0x00, 0x30, 1, 0, 0, 0, 2, 0), m -> mesh.levelSet(DEV, 1, (short) 0x3000, 1, 2, (byte) m));
        assertEquals(0x3000, unitOf(1).level); // the unack set is applied locally
        ackModes(0x365, op -> unit(DEV, 1, op, 0xfb, 0xff, 0xff, 0xff), m -> mesh.levelDeltaSet(DEV, 0, -5, (byte) m));
        ackModes(0x368, op -> unit(DEV, 1, op, 0x10, 0, 0, 0), m -> mesh.levelToggle(DEV, 0, 0x10, (byte) m));
        ackModes(0x38c, op -> unit(DEV, 1, op, 0x22, 0x11), m -> mesh.levelOnlySet(DEV, 0, (short) 0x1122, (byte) m));
        ackModes(0x352, op -> unit(DEV, 1, op, 0x64, 0, 0, 0), m -> mesh.lightDefaultTransitionTimeSet(DEV, 0, 100, (byte) m));
        ackModes(0x357, op -> unit(DEV, 1, op, 1, 0, 0xff, 0), m -> mesh.lightLevelRangeSet(DEV, 0, (short) 1, (short) 0xff, (byte) m));
        ackModes(0x35c, op -> unit(DEV, 1, op, 2, 9), m -> mesh.powerupStateSet(DEV, 0, bytes(2, 9), (byte) m));
        ackModes(0x4c, op -> unit(DEV, 1, op, 1, 0, 0xff, 0xff), m -> mesh.configLightnessRangeSet(DEV, 0, (short) 1, (short) -1, (byte) m));
    }

    @Test
    public void getsGroupsMacFormAndInputErrors() {
        join();
        assertArrayEquals(unit(DEV, 1, 0x360), sent(() -> mesh.levelGet(DEV, 0)));
        assertArrayEquals(unit(DEV, 1, 0x351), sent(() -> mesh.lightDefaultTransitionTimeGet(DEV, 0)));
        assertArrayEquals(unit(DEV, 1, 0x356), sent(() -> mesh.lightLevelRangeGet(DEV, 0)));
        assertArrayEquals(unit(DEV, 1, 0x35b), sent(() -> mesh.powerupStateGet(DEV, 0)));
        assertArrayEquals(unit(DEV, 1, 0x4b), sent(() -> mesh.configLightnessRangeGet(DEV, 0)));
        int[] g = {9};
        assertArrayEquals(grp(g, 0x362, 1, 0, 2, 0, 0, 0, 3, 0), sent(() -> mesh.levelSetGroup((byte) 9, (short) 1, 2, 3, (byte) 0)));
        assertArrayEquals(grp(g, 0x367, 1, 0, 0, 0), sent(() -> mesh.levelDeltaSetGroup((byte) 9, 1, (byte) 2)));
        assertArrayEquals(grp(new int[]{9, 10}, 0x365, 1, 0, 0, 0), sent(() -> mesh.levelDeltaSetGroups(Arrays.asList(9, 10), 1, (byte) 1)));
        assertArrayEquals(grp(g, 0x38d, 5, 0), sent(() -> mesh.levelOnlySetGroup((byte) 9, (short) 5, (byte) 0)));
        assertArrayEquals(grp(g, 0x352, 7, 0, 0, 0), sent(() -> mesh.lightDefaultTransitionTimeSetGroup((byte) 9, 7, (byte) 1)));
        assertArrayEquals(grp(g, 0x357, 1, 0, 2, 0), sent(() -> mesh.lightLevelRangeSetGroup((byte) 9, (short) 1, (short) 2, (byte) 1)));
        assertArrayEquals(grp(g, 0x35e, 1), sent(() -> mesh.powerupStateSetGroup((byte) 9, bytes(1), (byte) 2)));
        assertArrayEquals(grp(g, 0x4d, 1, 0, 2, 0), sent(() -> mesh.configLightnessRangeSetGroup((byte) 9, (short) 1, (short) 2, (byte) 0)));
        // second form: by MAC with the power-up byte as ack mode
        assertArrayEquals(macFrame(DEV_MAC, 1, 0x361, 5, 0, 1, 0, 0, 0, 2, 0),
                sent(() -> mesh.levelSet(macBytes(DEV_MAC), 0, (short) 5, 1, 2, (byte) 1, null)));
        assertArrayEquals(grp(g, 0x363, 5, 0, 1, 0, 0, 0, 2, 0), sent(() -> mesh.levelSetGroup((byte) 9, (short) 5, 1, 2, (byte) 2, null)));
        // ranges are compared unsigned, before the mesh state
        assertEquals(Util.PL_INPUT_ERR, mesh.lightLevelRangeSet(DEV, 0, (short) -1, (short) 1, (byte) 1));
        assertEquals(Util.PL_INPUT_ERR, mesh.configLightnessRangeSetGroup((byte) 9, (short) 2, (short) 2, (byte) 1));
        assertEquals(Util.PL_MESH_NOT_JOINED, mesh.powerupStateSet(DEV, 0, null, (byte) 1));
    }

    @Test
    public void rangeTransitionAndPowerupReplies() {
        join();
        reply(DEV, 0, 0x35a, bytes(0, 1, 0, 0xff, 0xff));
        assertEquals(Arrays.asList((byte) 0, (short) 1, (short) -1), Arrays.asList(Arrays.copyOfRange(last("onLightnessRangeChanged"), 2, 5)));
        reply(DEV, 0, 0x4f, bytes(1, 2, 0, 3, 0));
        assertEquals(Arrays.asList((byte) 1, (short) 2, (short) 3), Arrays.asList(Arrays.copyOfRange(last("onLightnessRangeChanged"), 2, 5)));
        reply(DEV, 0, 0x355, bytes(0, 0x10, 0x27, 0, 0));
        assertEquals(10000, last("onLightDefaultTransitionTimeChanged")[3]);
        reply(DEV, 0, 0x355, bytes(2));
        assertEquals(Arrays.asList((byte) 2, 0), Arrays.asList(Arrays.copyOfRange(last("onLightDefaultTransitionTimeChanged"), 2, 4)));
        reply(DEV, 0, 0x35f, bytes(0, 3, 4));
        assertEquals((byte) 0, last("onPowerupStateChanged")[2]);
        assertArrayEquals(bytes(3, 4), (byte[]) last("onPowerupStateChanged")[3]);
    }
}
