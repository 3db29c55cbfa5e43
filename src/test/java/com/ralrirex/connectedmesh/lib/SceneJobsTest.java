package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** P6: scenes. */
public class SceneJobsTest extends ProfileJobsBase {

    static List<Object> args(Object[] call, int from) {
        return Arrays.asList(Arrays.copyOfRange(call, from, call.length));
    }

    @Test
    public void sceneRecallAndItsStatus() {
        join();
        addDevice();
        // scene, transition time (4), delay (2)
        assertArrayEquals(unit(DEV, 1, 0x30b, 5, 10, 0, 0, 0, 2, 0), sent(() -> mesh.sceneRecall(DEV, 0, (byte) 5, 10, 2, (byte) 1)));
        // scene status: ok, scene 5, the unit's level state
        reply(DEV, 0, 0x30e, bytes(0, 5, 3, 0, 0x34, 0x12));
        assertEquals(5, unitOf(0).sceneToggle);
        assertEquals(Arrays.asList(3, 0x1234, true), Arrays.asList(unitOf(0).functionId, unitOf(0).level, unitOf(0).onoff));
        assertEquals(Arrays.asList((byte) 0, (byte) 0, 5), args(last("onSceneRecallStatus"), 2));
    }

    @Test
    public void ackModesGetsAndGroupForms() {
        join();
        addDevice();
        ackModes(0x30b, op -> unit(DEV, 1, op, 7, 1, 0, 0, 0, 2, 0), m -> mesh.sceneRecall(DEV, 0, (byte) 7, 1, 2, (byte) m));
        // the unack recall is reported at once
        assertEquals(Arrays.asList((byte) 2, (byte) 0, (byte) 0, 7), Arrays.asList(last("onSceneRecallStatus")[0], last("onSceneRecallStatus")[2], last("onSceneRecallStatus")[3], last("onSceneRecallStatus")[4]));
        ackModes(0x30f, op -> unit(DEV, 1, op, 7, 0, 0, 0, 0, 0, 0), m -> mesh.sceneRecallAuto(DEV, 0, (byte) 7, 0, 0, (byte) m));
        ackModes(0x31a, op -> unit(DEV, 1, op, 7, 0, 0, 0, 0, 0, 0), m -> mesh.sceneToggle(DEV, 0, (byte) 7, 0, 0, (byte) m));
        // store: scene, value (4), transition (2); delete: scene only
        ackModes(0x302, op -> unit(DEV, 2, op, 7, 1, 0, 0, 0, 2, 0), m -> mesh.sceneAdd(DEV, 1, (byte) 7, 1, (short) 2, (byte) m));
        ackModes(0x306, op -> unit(DEV, 2, op, 7), m -> mesh.sceneDel(DEV, 1, (byte) 7, (byte) m));
        // store with parameter: scene, function 3 (level) with its 2 bytes, then 4 + 2 bytes
        ackModes(0x31e, op -> unit(DEV, 1, op, 7, 3, 0, 0x34, 0x12, 2, 0, 0, 0, 9, 0),
                m -> mesh.sceneAddWithParameter(DEV, 0, (byte) 7, 3, bytes(0x34, 0x12), 2, (short) 9, (byte) m));
        assertArrayEquals(unit(DEV, 1, 0x300), sent(() -> mesh.sceneRegGet(DEV, 0)));
        assertArrayEquals(unit(DEV, 1, 0x30a, 1), sent(() -> mesh.sceneStatusGet(DEV, 0, 1)));
        assertArrayEquals(unit(DEV, 1, 0x30a), sent(() -> mesh.sceneStatusGet(DEV, 0, 256)));
        int[] g = {3};
        assertArrayEquals(grp(g, 0x303, 7, 1, 0, 0, 0, 2, 0), sent(() -> mesh.sceneAddGroup((byte) 3, (byte) 7, 1, (short) 2, (byte) 0)));
        assertArrayEquals(grp(g, 0x308, 7), sent(() -> mesh.sceneDelGroup((byte) 3, (byte) 7, (byte) 2)));
        assertArrayEquals(grp(g, 0x31e, 7, 2, 0, 1, 0, 0, 0, 0, 0, 0), sent(() -> mesh.sceneAddWithParameterGroup((byte) 3, (byte) 7, 2, bytes(1), 0, (short) 0, (byte) 1)));
        assertArrayEquals(grp(g, 0x300), sent(() -> mesh.sceneRegGetGroup((byte) 3)));
        assertArrayEquals(grp(g, 0x30a, 0), sent(() -> mesh.sceneStatusGetGroup((byte) 3, 0)));
        assertArrayEquals(grp(g, 0x30c, 7, 0, 0, 0, 0, 0, 0), sent(() -> mesh.sceneRecallGroup((byte) 3, (byte) 7, 0, 0, (byte) 0)));
        assertArrayEquals(grp(new int[]{3, 4}, 0x30b, 7, 0, 0, 0, 0, 0, 0), sent(() -> mesh.sceneRecallGroups(Arrays.asList(3, 4), (byte) 7, 0, 0, (byte) 1)));
        assertArrayEquals(grp(g, 0x311, 7, 0, 0, 0, 0, 0, 0), sent(() -> mesh.sceneRecallAutoGroup((byte) 3, (byte) 7, 0, 0, (byte) 2)));
        assertArrayEquals(grp(g, 0x31a, 7, 0, 0, 0, 0, 0, 0), sent(() -> mesh.sceneToggleGroup((byte) 3, (byte) 7, 0, 0, (byte) 1)));
        // second form: the broadcast address goes to the broadcast MAC; save_scene_id selects the auto opcodes
        assertArrayEquals(macFrame("FF:FF:FF:FF:FF:FF", 1, 0x30f, 7, 1, 0, 0, 0, 2, 0),
                sent(() -> mesh.sceneRecall(BCAST, 0, (byte) 7, 1, 2, (byte) 1, true, null)));
        assertArrayEquals(macFrame(DEV_MAC, 2, 0x30d, 7, 0, 0, 0, 0, 0, 0),
                sent(() -> mesh.sceneRecall(macBytes(DEV_MAC), 1, (byte) 7, 0, 0, (byte) 2, false, null)));
    }

    @Test
    public void registerStoreDeleteGetAndAdvancedReplies() {
        join();
        byte[] reg = new byte[33];
        reg[1] = 0x05;
        reg[32] = (byte) 0x80;
        reply(DEV, 1, 0x301, reg);
        assertEquals(Arrays.asList((byte) 1, (byte) 0, Arrays.asList(0, 2, 255)), args(last("onSceneRegStatus"), 2));
        reply(DEV, 1, 0x305, bytes(0, 7));
        assertEquals(Arrays.asList((byte) 1, (byte) 0, (byte) 7), args(last("onSceneRegStoreStatus"), 2));
        reply(DEV, 0, 0x321, bytes(1, 8));
        assertEquals(Arrays.asList((byte) 0, (byte) 1, (byte) 8), args(last("onSceneRegStoreStatus"), 2));
        reply(DEV, 0, 0x309, bytes(0, 7));
        assertEquals(Arrays.asList((byte) 0, (byte) 0, (byte) 7), args(last("onSceneRegDeleteStatus"), 2));
        reply(DEV, 0, 0x32b, bytes(0, 7, 3, 0, 0x10, 0));
        assertEquals(Arrays.asList((byte) 0, (byte) 0, 7, (short) 3), args(last("onSceneGetStatus"), 2).subList(0, 4));
        assertArrayEquals(bytes(0x10, 0), (byte[]) last("onSceneGetStatus")[6]);
        reply(DEV, 0, 0x32c, bytes(1, 2));
        assertArrayEquals(bytes(1, 2), (byte[]) last("onSceneGetAll")[3]);

        assertArrayEquals(unit(DEV, 1, 0x312), sent(() -> mesh.advancedSceneGet(DEV)));
        assertArrayEquals(unit(DEV, 1, 0x314, 1, 2), sent(() -> mesh.advancedSceneControl(DEV, bytes(1, 2))));
        assertArrayEquals(unit(DEV, 1, 0x329), sent(() -> mesh.advancedSceneGetChanged(DEV)));
        reply(DEV, 0, 0x316, bytes(4, 5));
        assertArrayEquals(bytes(4, 5), (byte[]) last("onAdvancedSceneStatus")[2]);
        reply(DEV, 0, 0x32a, new byte[0]);
        assertTrue(Arrays.equals(DEV, Arrays.copyOf((byte[]) last("onAdvancedSceneChanged")[1], 4)));
    }
}
