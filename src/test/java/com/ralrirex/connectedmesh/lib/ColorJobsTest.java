package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralrirex.connectedmesh.lib.util.DeviceBean;

import org.junit.Test;

import java.util.Arrays;

/** P4 CTL and P5 HSL. */
public class ColorJobsTest extends ProfileJobsBase {

    static void assertLight(DeviceBean.UnitInfo u, int fn, int... v) {
        int[] c = {u.ctl.lightness, u.ctl.temperature, u.ctl.deltaUv}, h = {u.hsl.lightness, u.hsl.hue, u.hsl.saturation};
        assertEquals(fn, u.functionId);
        assertArrayEquals(v, fn == 4 ? c : h);
    }

    @Test
    public void ctlSetAndItsStatus() {
        join();
        addDevice();
        // lightness, temperature, delta UV, transition time (4), delay (2)
        assertArrayEquals(unit(DEV, 2, 0x391, 0x10, 0, 0x20, 0, 0x30, 0, 1, 0, 0, 0, 2, 0),
                sent(() -> mesh.ctlSet(DEV, 1, (short) 0x10, (short) 0x20, (short) 0x30, 1, 2, (byte) 1)));
        reply(DEV, 1, 0x394, bytes(0x11, 0, 0x21, 0, 0x31, 0));
        assertLight(unitOf(1), 4, 0x11, 0x21, 0x31);
        Object[] s = last("onCTLStatus");
        assertEquals(Arrays.asList((byte) 1, (byte) 1, (short) 0x11, (short) 0x21, (short) 0x31), Arrays.asList(s[0], s[2], s[3], s[4], s[5]));
    }

    @Test
    public void hslSetAndItsStatus() {
        join();
        addDevice();
        // lightness, hue, saturation
        assertArrayEquals(unit(DEV, 1, 0x3d1, 0x30, 0, 0x10, 0, 0x20, 0), sent(() -> mesh.hslSet(DEV, 0, (short) 0x10, (short) 0x20, (short) 0x30, (byte) 1)));
        reply(DEV, 0, 0x3d4, bytes(0x31, 0, 0x11, 0, 0x21, 0));
        assertLight(unitOf(0), 5, 0x31, 0x11, 0x21);
        assertEquals(Arrays.asList((short) 0x31, (short) 0x11, (short) 0x21), Arrays.asList(Arrays.copyOfRange(last("onHSLStatus"), 3, 6)));
        // unack: applied locally in the same order
        assertArrayEquals(unit(DEV, 1, 0x3d2, 0x33, 0, 0x13, 0, 0x23, 0), sent(() -> mesh.hslSet(DEV, 0, (short) 0x13, (short) 0x23, (short) 0x33, (byte) 0)));
        assertLight(unitOf(0), 5, 0x33, 0x13, 0x23);
        assertEquals(Arrays.asList((byte) 2, (short) 0x33, (short) 0x13, (short) 0x23), Arrays.asList(last("onHSLStatus")[0], last("onHSLStatus")[3], last("onHSLStatus")[4], last("onHSLStatus")[5]));
    }

    @Test
    public void ackModesGroupsAndLocalState() {
        join();
        addDevice(tlv(1, 2, 0, 0, 4, 0, 1, 0, 2, 0, 3, 0));
        ackModes(0x391, op -> unit(DEV, 2, op, 5, 0, 6, 0, 7, 0, 0, 0, 0, 0, 0, 0), m -> mesh.ctlSet(DEV, 1, (short) 5, (short) 6, (short) 7, 0, 0, (byte) m));
        assertLight(unitOf(1), 4, 5, 6, 7);
        ackModes(0x39b, op -> unit(DEV, 2, op, 0x45, 0x23, 1, 0, 0, 0, 2, 0), m -> mesh.ctlTemperatureSet(DEV, 1, 0x12345, 1, 2, (byte) m));
        assertLight(unitOf(1), 4, 5, 0x2345, 7);
        ackModes(0x39e, op -> unit(DEV, 1, op, 0xff, 0xff, 0xff, 0xff), m -> mesh.ctlTemperatureDeltaSet(DEV, 0, -1, (byte) m));
        ackModes(0x3a7, op -> unit(DEV, 1, op, 1, 0), m -> mesh.ctlTemperatureToggle(DEV, 0, (short) 1, (byte) m));
        ackModes(0x3d1, op -> unit(DEV, 1, op, 3, 0, 1, 0, 2, 0), m -> mesh.hslSet(DEV, 0, (short) 1, (short) 2, (short) 3, (byte) m));
        ackModes(0x3de, op -> unit(DEV, 1, op, 9, 0, 0, 0), m -> mesh.hslHueDeltaSet(DEV, 0, 9, (byte) m));
        ackModes(0x3e4, op -> unit(DEV, 1, op, 8, 0, 0, 0), m -> mesh.hslSaturationDeltaSet(DEV, 0, 8, (byte) m));
        ackModes(0x3e7, op -> unit(DEV, 1, op, 7, 0), m -> mesh.hslHueToggleSet(DEV, 0, (short) 7, (byte) m));
        ackModes(0x3ea, op -> unit(DEV, 1, op, 6, 0), m -> mesh.hslSaturationToggleSet(DEV, 0, (short) 6, (byte) m));
        assertArrayEquals(unit(DEV, 2, 0x390), sent(() -> mesh.ctlGet(DEV, 1)));
        int[] g = {4}, gs = {4, 5};
        assertArrayEquals(grp(g, 0x393, 1, 0, 2, 0, 3, 0, 0, 0, 0, 0, 0, 0), sent(() -> mesh.ctlSetGroup((byte) 4, (short) 1, (short) 2, (short) 3, 0, 0, (byte) 2)));
        assertArrayEquals(grp(g, 0x39c, 1, 0, 0, 0, 0, 0, 0, 0), sent(() -> mesh.ctlTemperatureSetGroup((byte) 4, 1, 0, 0, (byte) 0)));
        assertArrayEquals(grp(g, 0x39e, 2, 0, 0, 0), sent(() -> mesh.ctlTemperatureDeltaSetGroup((byte) 4, 2, (byte) 1)));
        assertArrayEquals(grp(gs, 0x3a0, 2, 0, 0, 0), sent(() -> mesh.ctlTemperatureDeltaSetGroups(Arrays.asList(4, 5), 2, (byte) 2)));
        assertArrayEquals(grp(g, 0x3a8, 3, 0), sent(() -> mesh.ctlTemperatureToggleGroup((byte) 4, (short) 3, (byte) 0)));
        assertArrayEquals(grp(gs, 0x3a7, 3, 0), sent(() -> mesh.ctlTemperatureToggleGroups(Arrays.asList(4, 5), (short) 3, (byte) 1)));
        assertArrayEquals(grp(g, 0x3d1, 3, 0, 1, 0, 2, 0), sent(() -> mesh.hslSetGroup((byte) 4, (short) 1, (short) 2, (short) 3, (byte) 1)));
    }
}
