package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrirex.connectedmesh.lib.util.DeviceBean;

import org.junit.Test;

import java.util.Arrays;

/**
 * P20: the device list kept by the library, set by the app or by commands of other controllers
 * heard on the mesh (MeshStatusHandler); with setlibCaclStatus(false) these go to the app (UploadStatus).
 */
public class LocalStateJobsTest extends UnitFrameJobsBase {
    static final String MAC2 = "F0:AC:D7:44:55:66";

    /** A command another controller (vaddr 09090909) sends to all nodes, as the phone hears it. */
    void heard(int unitMask, int opcode, int... params) {
        deviceNotifies(concat(bytes(3, 0xff, 0xff, 0xff, 0xff, 0x20, 0, unitMask, 0, 0, 1, 9, 9, 9, 9,
                opcode, opcode >> 8), bytes(params)));
    }

    @Test
    public void theAppSetsTheStateOfItsDevices() {
        joined();
        DeviceBean a = knownNode(DEVICE_MAC, NODE, 2);
        DeviceBean.UnitInfo u0 = a.unitInfoList.get(0), u1 = a.unitInfoList.get(1);
        assertTrue(mesh.setDeviceOnoff(DEVICE_MAC, 1, (byte) 1));
        assertTrue(mesh.setDeviceLevel(DEVICE_MAC, 0, 0x1234));
        assertTrue(u0.onoff && u1.onoff);
        assertTrue(mesh.setDeviceLevel(DEVICE_MAC, 0, 0)); // off, the level kept
        assertFalse(u0.onoff);
        assertEquals(0x1234, u0.level);
        assertTrue(mesh.setDeviceHsl(DEVICE_MAC, 1, 0x100, 0x200, 0x300));
        assertEquals(5, u1.functionId);
        assertTrue(mesh.setDeviceCtl(DEVICE_MAC, 0, 0x1000, 0x2000));
        assertEquals(4, u0.functionId);
        assertTrue(mesh.setDeviceSceneToggle(DEVICE_MAC, 1, (short) 5));
        assertEquals(5, mesh.getDeviceSceneToggle(DEVICE_MAC, 1));

        assertFalse(mesh.setDeviceOnoff(MAC2, 0, (byte) 1));
        assertFalse(mesh.setDeviceSceneToggle(DEVICE_MAC, 2, (short) 5));
        assertEquals(-1, mesh.getDeviceSceneToggle(MAC2, 0));
    }

    @Test
    public void groupOnoffReachesTheUnitsOfTheGroup() {
        joined();
        DeviceBean a = knownNode(DEVICE_MAC, NODE, 2);
        DeviceBean b = knownNode(MAC2, bytes(5, 6, 7, 8), 1);
        a.unitInfoList.get(1).groupList.add(3);
        b.unitInfoList.get(0).groupList.add(3);
        b.appId = (short) 0xF18F; // this kind of device ignores "off" to all of a group

        mesh.setGroupOnoff(3, (byte) 1);
        assertFalse(a.unitInfoList.get(0).onoff);
        assertTrue(a.unitInfoList.get(1).onoff && b.unitInfoList.get(0).onoff);
        mesh.setGroupOnoff(3, (byte) 0);
        assertFalse(a.unitInfoList.get(1).onoff);
        assertTrue(b.unitInfoList.get(0).onoff);
        assertArrayEquals(new Object[]{(byte) 1, null, (byte) 0, (byte) 0, Arrays.asList(3)}, last("onOnoffStatus"));
    }

    @Test
    public void levelCommandsOfOtherControllers() {
        joined();
        DeviceBean a = knownNode(DEVICE_MAC, NODE, 2);
        DeviceBean.UnitInfo u = a.unitInfoList.get(0);
        heard(1, 0x362, 0x00, 0x10); // level set unack 0x1000 to unit 0
        assertEquals(0x1000, u.level);
        assertTrue(u.onoff);
        assertFalse(a.unitInfoList.get(1).onoff);
        assertArrayEquals(new Object[]{(byte) 1, null, (byte) 0, (short) 0x1000}, last("onLevelStatus"));
        heard(1, 0x366, 0x00, 0xf0, 0xff, 0xff); // delta -0x1000: off, level kept
        assertFalse(u.onoff);
        assertEquals(0x1000, u.level);
        heard(1, 0x366, 0x00, 0x02, 0, 0); // a delta while off counts from 0
        assertEquals(0x200, u.level);
        heard(1, 0x366, 0, 0, 1, 0); // clamped
        assertEquals(65535, u.level);
        u.levelToggleUP = true; // the level toggle turns round at either end
        heard(1, 0x369, 0x00, 0x10);
        heard(1, 0x369, 0x00, 0x10);
        assertEquals(65535 - 0x1000, u.level);
    }

    @Test
    public void ctlAndSceneClearOfOtherControllers() {
        joined();
        DeviceBean.UnitInfo u = knownNode(DEVICE_MAC, NODE, 1).unitInfoList.get(0);
        u.functionId = 2;
        heard(1, 0x392, 0, 0x10, 0x20, 0x0b, 0, 0); // CTL to an on/off unit: only on
        assertTrue(u.onoff);
        assertEquals(0, u.ctl.temperature);
        u.functionId = 5;
        heard(1, 0x392, 0, 0x10, 0x20, 0x0b, 1, 0);
        assertEquals(4, u.functionId);
        assertEquals(0x1000, u.ctl.lightness);
        assertEquals(0x0b20, u.ctl.temperature);
        assertEquals(1, u.ctl.deltaUv);

        u.sceneToggle = 7;
        heard(1, 0x328, 7); // scene 7 cleared
        assertEquals(-1, u.sceneToggle);
    }

    @Test
    public void aCommandToOneNodeHeardOnItsMacChannel() {
        joined();
        DeviceBean.UnitInfo u = knownNode(DEVICE_MAC, NODE, 1).unitInfoList.get(0);
        // channel 0x14 to the node's MAC: a controller's onoff set unack, from its MAC (type 2)
        deviceNotifies(concat(bytes(3, 0xff, 0xff, 0xff, 0xff, 0x14), macBytes(DEVICE_MAC), bytes(0x20, 0, 1, 0, 0, 2),
                macBytes(MAC2), bytes(0x42, 0x03, 1)));
        assertTrue(u.onoff);
        assertArrayEquals(new Object[]{(byte) 2, macBytes(DEVICE_MAC), (byte) 0, (byte) 1, null}, last("onOnoffStatus"));
    }

    @Test
    public void withoutLibraryStateTheCommandsGoToTheApp() {
        joined();
        DeviceBean.UnitInfo u = knownNode(DEVICE_MAC, NODE, 1).unitInfoList.get(0);
        u.groupList.add(3);
        mesh.setlibCaclStatus(false);

        heard(1, 0x342, 1);
        heard(1, 0x350, 1); // not a command the app is told of
        mesh.oneCmdMultiControl(concat(bytes(4, 1, 0x42, 0x03, 1, 9, 2), macBytes(DEVICE_MAC), bytes(1, 0, 2, 3, 3)));
        assertFalse(u.onoff);
        assertTrue(calls("onOnoffStatus").isEmpty());
        assertEquals(1, calls("cmdToAllChangeStatus").size());
        assertArrayEquals(new Object[]{(short) 0x342, bytes(1)}, last("cmdToAllChangeStatus"));
        assertArrayEquals(new Object[]{DEVICE_MAC, (short) 1, (short) 0x342, bytes(1)}, last("cmdToDeviceChangeStatus"));
        assertArrayEquals(new Object[]{Arrays.asList(3), (short) 0x342, bytes(1)}, last("cmdToGroupsChangeStatus"));

        // the node's on/off status passed on in a one-command frame reaches the app once
        int n = calls("cmdToDeviceChangeStatus").size();
        deviceNotifies(concat(bytes(3, 0xff, 0xff, 0xff, 0xff, 0x20, 3, 7, 0, 0, 1), NODE, bytes(4, 1, 0x44, 0x03, 1)));
        assertEquals(n + 1, calls("cmdToDeviceChangeStatus").size());
        assertArrayEquals(new Object[]{DEVICE_MAC, (short) 1, (short) 0x344, bytes(1)}, last("cmdToDeviceChangeStatus"));
    }

    @Test
    public void theListIsClearedOnAWelcomeUnlessTheAppKeepsIt() {
        joined();
        knownNode(DEVICE_MAC, NODE, 1);
        mesh.setlibClearList(false);
        deviceNotifies(bytes(0x02, 0x16, 0x00));
        assertEquals(1, mesh.API_get_list().size());
        mesh.setlibClearList(true);
        deviceNotifies(bytes(0x02, 0x16, 0x00));
        assertEquals(0, mesh.API_get_list().size());
    }
}
