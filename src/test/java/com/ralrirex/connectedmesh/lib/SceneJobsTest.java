/*
 * Checks the scene messages of the profile layer. The is and acks helpers assert the frame that a
 * scene call writes for a unit, a group or a MAC address. reply feeds a device status frame back
 * in, so the parsed fields can be read from the unit's state and from the recorded callbacks. The
 * first two tests join and add the device before sending, while the third only joins and then
 * mostly feeds replies.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** P6: scenes. */
public class SceneJobsTest extends ProfileJobsBase {

    @Test
    public void sceneRecallAndItsStatus() {
        join();
        addDevice();
        // scene, transition time (4), delay (2)
        is(unit(DEV, 1, 0x30b, 5, 10, 0, 0, 0, 2, 0), () -> mesh.sceneRecall(DEV, 0, (byte) 5, 10, 2, (byte) 1));
        // scene status: ok, scene 5, the unit's level state
        reply(DEV, 0, 0x30e, bytes(0, 5, 3, 0, 0x34, 0x12));
        // The recalled scene 5 is kept as sceneToggle on unit 0.
        assertEquals(5, unitOf(0).sceneToggle);
        // The status's trailing 3, 0, 34 12 become function 3 and level 0x1234, and the unit is
        // marked on.
        assertEquals(list(3, 0x1234, true), list(unitOf(0).functionId, unitOf(0).level, unitOf(0).onoff));
        assertEquals(list((byte) 0, (byte) 0, 5), cb("onSceneRecallStatus", 2));
    }

    @Test
    public void ackModesGetsAndGroupForms() {
        join();
        addDevice();
        acks(0x30b, 1, m -> mesh.sceneRecall(DEV, 0, (byte) 7, 1, 2, (byte) m), 7, 1, 0, 0, 0, 2, 0);
        // the unack recall is reported at once
        assertEquals(list((byte) 0, (byte) 0, 7), cb("onSceneRecallStatus", 2));
        assertEquals((byte) 2, last("onSceneRecallStatus")[0]);
        acks(0x30f, 1, m -> mesh.sceneRecallAuto(DEV, 0, (byte) 7, 0, 0, (byte) m), 7, 0, 0, 0, 0, 0, 0);
        acks(0x31a, 1, m -> mesh.sceneToggle(DEV, 0, (byte) 7, 0, 0, (byte) m), 7, 0, 0, 0, 0, 0, 0);
        // store: scene, value (4), transition (2); delete: scene only
        acks(0x302, 2, m -> mesh.sceneAdd(DEV, 1, (byte) 7, 1, (short) 2, (byte) m), 7, 1, 0, 0, 0, 2, 0);
        // Delete carries only the scene number, 7.
        acks(0x306, 2, m -> mesh.sceneDel(DEV, 1, (byte) 7, (byte) m), 7);
        // store with parameter: scene, function 3 (level) with its 2 bytes, then 4 + 2 bytes
        acks(0x31e, 1, m -> mesh.sceneAddWithParameter(DEV, 0, (byte) 7, 3, bytes(0x34, 0x12), 2, (short) 9, (byte) m), 7, 3, 0, 0x34, 0x12, 2, 0, 0, 0, 9, 0);
        is(unit(DEV, 1, 0x300), () -> mesh.sceneRegGet(DEV, 0));
        // A scene of 1 is sent as one byte, but 256 does not fit in a byte and leaves the payload
        // empty.
        is(unit(DEV, 1, 0x30a, 1), () -> mesh.sceneStatusGet(DEV, 0, 1));
        is(unit(DEV, 1, 0x30a), () -> mesh.sceneStatusGet(DEV, 0, 256));
        int[] g = {3};
        // The group forms send the group number with their own opcodes, such as 0x303 for a group
        // store against 0x302 for a unit. sceneRecallGroups puts groups 3 and 4 into one frame.
        is(grp(g, 0x303, 7, 1, 0, 0, 0, 2, 0), () -> mesh.sceneAddGroup((byte) 3, (byte) 7, 1, (short) 2, (byte) 0));
        is(grp(new int[]{3, 4}, 0x30b, 7, 0, 0, 0, 0, 0, 0), () -> mesh.sceneRecallGroups(Arrays.asList(3, 4), (byte) 7, 0, 0, (byte) 1));
        is(grp(g, 0x311, 7, 0, 0, 0, 0, 0, 0), () -> mesh.sceneRecallAutoGroup((byte) 3, (byte) 7, 0, 0, (byte) 2));
        is(grp(g, 0x31a, 7, 0, 0, 0, 0, 0, 0), () -> mesh.sceneToggleGroup((byte) 3, (byte) 7, 0, 0, (byte) 1));
        // second form: the broadcast address goes to the broadcast MAC; save_scene_id selects the auto opcodes
        is(macFrame("FF:FF:FF:FF:FF:FF", 1, 0x30f, 7, 1, 0, 0, 0, 2, 0), () -> mesh.sceneRecall(BCAST, 0, (byte) 7, 1, 2, (byte) 1, true, null));
    }

    @Test
    public void registerStoreDeleteGetAndAdvancedReplies() {
        join();
        // Byte 0 is the status and bytes 1 to 32 are a 256-bit scene map, lowest bit first. reg[1]
        // = 0x05 sets scenes 0 and 2, and reg[32] = 0x80 sets bit 7 of the last byte, scene 31 × 8
        // + 7 = 255.
        byte[] reg = new byte[33];
        reg[1] = 0x05;
        reg[32] = (byte) 0x80;
        reply(DEV, 1, 0x301, reg);
        assertEquals(list((byte) 1, (byte) 0, list(0, 2, 255)), cb("onSceneRegStatus", 2));
        reply(DEV, 1, 0x305, bytes(0, 7));
        // The callback gives reply's second argument first and then the status byte. So 0x305 with
        // 1 yields 1, 0, 7, while 0x321 with 0 and bytes 1, 8 yields 0, 1, 8.
        assertEquals(list((byte) 1, (byte) 0, (byte) 7), cb("onSceneRegStoreStatus", 2));
        reply(DEV, 0, 0x321, bytes(1, 8));
        assertEquals(list((byte) 0, (byte) 1, (byte) 8), cb("onSceneRegStoreStatus", 2));
        reply(DEV, 0, 0x309, bytes(0, 7));
        assertEquals(list((byte) 0, (byte) 0, (byte) 7), cb("onSceneRegDeleteStatus", 2));
        reply(DEV, 0, 0x32b, bytes(0, 7, 3, 0, 0x10, 0));
        // Status 0, scene 7, the short 3 from 3 0, and the remaining bytes 10 00 passed on as an
        // array in argument 6.
        assertEquals(list((byte) 0, (byte) 0, 7, (short) 3), cb("onSceneGetStatus", 2).subList(0, 4));
        assertArrayEquals(bytes(0x10, 0), (byte[]) last("onSceneGetStatus")[6]);
        reply(DEV, 0, 0x32c, bytes(1, 2));
        assertArrayEquals(bytes(1, 2), (byte[]) last("onSceneGetAll")[3]);

        is(unit(DEV, 1, 0x312), () -> mesh.advancedSceneGet(DEV));
        is(unit(DEV, 1, 0x314, 1, 2), () -> mesh.advancedSceneControl(DEV, bytes(1, 2)));
        is(unit(DEV, 1, 0x329), () -> mesh.advancedSceneGetChanged(DEV));
        reply(DEV, 0, 0x316, bytes(4, 5));
        assertArrayEquals(bytes(4, 5), (byte[]) last("onAdvancedSceneStatus")[2]);
        // An empty payload still reports the change, and its second argument begins with the
        // device address.
        reply(DEV, 0, 0x32a, new byte[0]);
        assertTrue(Arrays.equals(DEV, Arrays.copyOf((byte[]) last("onAdvancedSceneChanged")[1], 4)));
    }
}
