/*
 * Checks the mesh, device and unit name commands. Each set or get writes its own opcode, with the
 * unit index in front of the name for unit commands. Status replies with their own opcodes update
 * the bean's names and fire the matching callbacks. Group forms go to a group. Oversized names and
 * out-of-range units are refused without writing anything.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralrirex.connectedmesh.lib.util.Util;

import org.junit.Test;

import java.util.Arrays;

/** P9: mesh, device and unit names. */
public class NameJobsTest extends KnownDeviceJobsBase {
    /**
     * The names are plain ASCII, so the platform default charset gives the same bytes.
     */
    static final byte[] HOME = "Home".getBytes(), LAMP = "Lamp".getBytes(), LEFT = "Left".getBytes();

    @Test
    public void namesAreSetAndTheirStatusRenamesTheDevice() {
        joinWithDevice(2);
        expect(0x3D, HOME, () -> mesh.meshNameSet(V, HOME, (byte) 1));
        expect(0x42, LAMP, () -> mesh.deviceNameSet(V, LAMP, (byte) 1));
        // The unit index (1) comes before the name in the payload.
        expect(0x5A, concat(bytes(1), LEFT), () -> mesh.unitNameSet(V, 1, LEFT, (byte) 1));
        expect(0x59, bytes(1), () -> mesh.unitNameGet(V, 1));

        status(0, 0x40, concat(bytes(0), HOME));
        status(0, 0x45, concat(bytes(0), LAMP));
        // After the leading 0, the unit-name status carries the unit index 1 and then the name.
        status(1, 0x5D, concat(bytes(0, 1), LEFT));
        assertEquals(Arrays.asList("Home", "Lamp", "Left"), Arrays.asList(bean.meshName, bean.deviceName, bean.unitInfoList.get(1).name));
        assertEquals("Home", last("onMeshNameChanged")[3]);
        assertEquals("Lamp", last("onDeviceNameChanged")[3]);
        assertArrayEquals(new Object[]{(byte) 0, 1, "Left"}, reported("onUnitNameChanged"));
    }

    @Test
    public void groupFormsGoToTheGroupAndBadNamesOrUnitsAreRefused() {
        // Setting a name before joining is refused with PL_MESH_NOT_JOINED.
        assertEquals(Util.PL_MESH_NOT_JOINED, mesh.meshNameSet(V, HOME, (byte) 1));
        joinWithDevice(1);
        assertArrayEquals(groupFrame(5, 0x3E, HOME), sends(() -> mesh.meshNameSetGroup((byte) 5, HOME, (byte) 0)));
        assertArrayEquals(groupFrame(5, 0x5C, concat(bytes(2), LEFT)), sends(() -> mesh.unitNameSetGroup((byte) 5, 2, LEFT, (byte) 2)));
        assertSendsNothing(() -> {
            // A 30-byte name and unit 16 both return PL_INPUT_ERR, and no frame is written.
            assertEquals(Util.PL_INPUT_ERR, mesh.deviceNameSet(V, new byte[30], (byte) 1));
            assertEquals(Util.PL_INPUT_ERR, mesh.unitNameSet(V, 16, LEFT, (byte) 1));
        });
    }
}
