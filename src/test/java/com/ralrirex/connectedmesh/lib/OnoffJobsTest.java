package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

/** P2: on/off set, toggle and set with auto. */
public class OnoffJobsTest extends ProfileJobsBase {

    @Test
    public void onoffSetAndItsStatus() {
        join();
        addDevice();
        // state, transition time (4), delay (2) to unit 1
        assertArrayEquals(unit(DEV, 2, 0x341, 1, 0, 1, 0, 0, 5, 0), sent(() -> mesh.onoffSet(DEV, 1, true, 0x100, 5, (byte) 1)));
        reply(DEV, 1, 0x344, bytes(1, 3, 0, 0x34, 0x12));
        assertTrue(unitOf(1).onoff);
        assertEquals(Arrays.asList(3, 0x1234), Arrays.asList(unitOf(1).functionId, unitOf(1).level));
        Object[] s = last("onOnoffStatus");
        assertEquals(Arrays.asList((byte) 1, (byte) 1, (byte) 1), Arrays.asList(s[0], s[2], s[3]));
        assertArrayEquals(DEV, Arrays.copyOf((byte[]) s[1], 4));
    }

    @Test
    public void ackModesAndLocalState() {
        join();
        addDevice(tlv(3, 1, 0x80, 0));
        // unack: no reply will come, so the state is applied at once (kind 2, the device's MAC)
        assertArrayEquals(unit(DEV, 1, 0x342, 1, 0, 0, 0, 0, 0, 0), sent(() -> mesh.onoffSet(DEV, 0, true, 0, 0, (byte) 0)));
        assertTrue(unitOf(0).onoff);
        assertEquals(Arrays.asList((byte) 2, (byte) 1), Arrays.asList(last("onOnoffStatus")[0], last("onOnoffStatus")[3]));
        assertArrayEquals(macBytes(DEV_MAC), (byte[]) last("onOnoffStatus")[1]);
        // ack-all waits for replies; ack mode 3 sends nothing
        assertArrayEquals(unit(DEV, 1, 0x343, 0, 0, 0, 0, 0, 0, 0), sent(() -> mesh.onoffSet(DEV, 0, false, 0, 0, (byte) 2)));
        assertTrue(unitOf(0).onoff);
        mesh.onoffSet(DEV, 0, false, 0, 0, (byte) 3);
        assertArrayEquals(unit(DEV, 1, 0x346), sent(() -> mesh.onoffToggle(DEV, 0, (byte) 0)));
        assertFalse(unitOf(0).onoff);
        assertArrayEquals(unit(DEV, 1, 0x345), sent(() -> mesh.onoffToggle(DEV, 0, (byte) 1)));
        assertArrayEquals(unit(DEV, 5, 0x347), sent(() -> mesh.onoffToggle(DEV, 0x80000005, (byte) 2)));
        assertArrayEquals(unit(DEV, 1, 0x348, 1, 0, 0, 0, 0, 0, 0), sent(() -> mesh.onoffSetWithAuto(DEV, 0, true, 0, 0, (byte) 1)));
        assertArrayEquals(unit(DEV, 1, 0x349, 0, 0, 0, 0, 0, 0, 0), sent(() -> mesh.onoffSetWithAuto(DEV, 0, false, 0, 0, (byte) 0)));
        assertArrayEquals(unit(DEV, 1, 0x34a, 1, 0, 0, 0, 0, 0, 0), sent(() -> mesh.onoffSetWithAuto(DEV, 0, true, 0, 0, (byte) 2)));
        // an unack group command is applied to the units in that group
        assertArrayEquals(grp(new int[]{7}, 0x342, 1, 2, 0, 0, 0, 3, 0), sent(() -> mesh.onoffSetGroup((byte) 7, true, 2, 3, (byte) 0)));
        assertTrue(unitOf(0).onoff);
        assertFalse(unitOf(1).onoff);
    }

    @Test
    public void groupAndMacForms() {
        join();
        addDevice();
        assertArrayEquals(grp(new int[]{1, 2}, 0x341, 0, 0, 0, 0, 0, 0, 0), sent(() -> mesh.onoffSetGroups(Arrays.asList(1, 2), false, 0, 0, (byte) 1)));
        assertArrayEquals(grp(new int[]{7}, 0x347), sent(() -> mesh.onoffToggleGroup((byte) 7, (byte) 2)));
        assertArrayEquals(grp(new int[]{7}, 0x348, 1, 0, 0, 0, 0, 0, 0), sent(() -> mesh.onoffSetWithAutoGroup((byte) 7, true, 0, 0, (byte) 1)));
        // second form: by MAC, with power-up ack mode and manual (auto) flag
        assertArrayEquals(macFrame(DEV_MAC, 1, 0x341, 1, 0x10, 0, 0, 0, 2, 0),
                sent(() -> mesh.onoffSet(macBytes(DEV_MAC), 0, true, 0x10, 2, (byte) 1, false, null)));
        deviceNotifies(concat(bytes(3), OWN, bytes(0x20, 0, 1, 0, 0, 2), macBytes(DEV_MAC), le(0x344), bytes(1)));
        assertTrue(unitOf(0).onoff);
        assertArrayEquals(grp(new int[]{7}, 0x34a, 0, 0, 0, 0, 0, 0, 0), sent(() -> mesh.onoffSetGroup((byte) 7, false, 0, 0, (byte) 2, true, null)));
        // with an op mirror the command goes as one-command multi-control: header, target (MAC, mask), mirror
        assertArrayEquals(concat(bytes(3), BCAST, bytes(0x20, 3, 7, 0, 0, 1), OWN, bytes(10, 1), le(0x341), bytes(1, 0, 0, 0, 0, 0, 0),
                        bytes(9, 2), macBytes(DEV_MAC), le(1), bytes(3, 8, 0x44, 3)),
                sent(() -> mesh.onoffSet(macBytes(DEV_MAC), 0, true, 0, 0, (byte) 1, false, bytes(0x44, 3))));
    }
}
