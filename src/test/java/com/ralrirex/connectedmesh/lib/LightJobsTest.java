/*
 * Checks the light commands of the mesh object from ProfileJobsBase: on/off, level, CTL, HSL and
 * light modes. Most tests join and add a device. They then compare the frame a call produces with
 * an expected unit, group or MAC frame. Some then feed a status reply and check the unit's stored
 * state and the callback it raises. In these expected frames the unit index becomes a one-bit mask
 * (unit 0 gives 1, unit 1 gives 2), multi-byte values are little-endian, transition times take
 * four bytes and delays two. The ack-mode argument picks among neighbouring opcodes, such as 0x341
 * and 0x342 for an on/off set.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.Util;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** P2 on/off, P3 level, P4 CTL, P5 HSL, P7 light modes. */
public class LightJobsTest extends ProfileJobsBase {

    /**
     * Checks the function id and three colour fields of a unit in the order given in v: function 4
     * compares lightness, temperature and delta UV of its CTL state, while any other function
     * compares lightness, hue and saturation of its HSL state.
     */
    static void assertLight(DeviceBean.UnitInfo u, int fn, int... v) {
        assertEquals(fn, u.functionId);
        assertArrayEquals(v, fn == 4 ? new int[]{u.ctl.lightness, u.ctl.temperature, u.ctl.deltaUv} : new int[]{u.hsl.lightness, u.hsl.hue, u.hsl.saturation});
    }

    @Test
    public void onoffSetAndItsStatus() {
        join();
        addDevice();
        // state, transition time (4), delay (2) to unit 1
        is(unit(DEV, 2, 0x341, 1, 0, 1, 0, 0, 5, 0), () -> mesh.onoffSet(DEV, 1, true, 0x100, 5, (byte) 1));
        // The status holds the on state 1, then 3, 0 and the level 0x1234 as 0x34, 0x12; the unit
        // takes function 3 and that level, as the next lines check.
        reply(DEV, 1, 0x344, bytes(1, 3, 0, 0x34, 0x12));
        assertTrue(unitOf(1).onoff);
        assertEquals(list(3, 0x1234), list(unitOf(1).functionId, unitOf(1).level));
        assertEquals(list((byte) 1, (byte) 1, null), cb("onOnoffStatus", 2));
        // Only the first four bytes of the callback's address argument are compared with DEV.
        assertArrayEquals(DEV, Arrays.copyOf((byte[]) last("onOnoffStatus")[1], 4));
    }

    @Test
    public void onoffAckModesLocalStateAndForms() {
        join();
        addDevice(tlv(3, 1, 0x80, 0));
        // For unit 0 (mask 1) with zero time and delay, the set carries state 1 followed by six
        // zero bytes.
        acks(0x341, 1, m -> mesh.onoffSet(DEV, 0, true, 0, 0, (byte) m), 1, 0, 0, 0, 0, 0, 0);
        // the unack set (no reply comes) is applied at once: kind 2, the device's MAC
        assertTrue(unitOf(0).onoff);
        assertEquals(list((byte) 2, (byte) 1), list(last("onOnoffStatus")[0], last("onOnoffStatus")[3]));
        assertArrayEquals(macBytes(DEV_MAC), (byte[]) last("onOnoffStatus")[1]);
        // The toggle sends no parameters and turns off the unit that the set above turned on.
        acks(0x345, 1, m -> mesh.onoffToggle(DEV, 0, (byte) m));
        assertFalse(unitOf(0).onoff);
        // A unit argument with bit 31 set goes out as the mask itself: 0x80000005 yields mask 5.
        acks(0x348, 5, m -> mesh.onoffSetWithAuto(DEV, 0x80000005, false, 0, 0, (byte) m), 0, 0, 0, 0, 0, 0, 0);
        // an unack group set is applied to the units in that group
        is(grp(new int[]{7}, 0x342, 1, 2, 0, 0, 0, 3, 0), () -> mesh.onoffSetGroup((byte) 7, true, 2, 3, (byte) 0));
        // Unit 0 is on again after the toggle turned it off, while unit 1 is left as it was.
        assertTrue(unitOf(0).onoff);
        assertFalse(unitOf(1).onoff);
        // Several groups go in one frame; ack mode 1 gives the plain set opcode 0x341.
        is(grp(new int[]{1, 2}, 0x341, 0, 0, 0, 0, 0, 0, 0), () -> mesh.onoffSetGroups(Arrays.asList(1, 2), false, 0, 0, (byte) 1));
        // A group toggle with ack mode 2 uses 0x347 and carries no parameters.
        is(grp(new int[]{7}, 0x347), () -> mesh.onoffToggleGroup((byte) 7, (byte) 2));
        // second form: by MAC, power-up byte as ack mode, manual selects the auto opcodes
        is(macFrame(DEV_MAC, 1, 0x341, 1, 0x10, 0, 0, 0, 2, 0), () -> mesh.onoffSet(macBytes(DEV_MAC), 0, true, 0x10, 2, (byte) 1, false, null));
        // the device answers to the phone's MAC on channel 0x14
        deviceNotifies(concat(bytes(3), BCAST, bytes(0x14), macBytes(PHONE_MAC), bytes(0x20, 0, 1, 0, 0, 2), macBytes(DEV_MAC), le(0x344), bytes(0)));
        // The trailing 0 of the notified status turns unit 0 off.
        assertFalse(unitOf(0).onoff);
        // Ack mode 2 with the flag set to true gives opcode 0x34a for the group.
        is(grp(new int[]{7}, 0x34a, 0, 0, 0, 0, 0, 0, 0), () -> mesh.onoffSetGroup((byte) 7, false, 0, 0, (byte) 2, true, null));
        // with an op mirror: one-command multi-control of header, target (MAC, mask) and mirror
        is(concat(bytes(3), BCAST, bytes(0x20, 3, 7, 0, 0, 1), OWN, bytes(10, 1), le(0x341), bytes(1, 0, 0, 0, 0, 0, 0), bytes(9, 2), macBytes(DEV_MAC), le(1), bytes(3, 8, 0x44, 3)), () -> mesh.onoffSet(macBytes(DEV_MAC), 0, true, 0, 0, (byte) 1, false, bytes(0x44, 3)));
    }

    @Test
    public void levelSetAndItsStatus() {
        join();
        addDevice();
        // level, transition time (4), delay (2)
        is(unit(DEV, 1, 0x361, 0x34, 0x12, 10, 0, 0, 0, 3, 0), () -> mesh.levelSet(DEV, 0, (short) 0x1234, 10, 3, (byte) 1));
        // A non-zero level, 0x2000 from bytes 0, 0x20, both stores the level and turns the unit
        // on.
        reply(DEV, 0, 0x364, bytes(0, 0x20));
        assertEquals(list(0x2000, true), list(unitOf(0).level, unitOf(0).onoff));
        assertEquals(list((byte) 0, (short) 0x2000), cb("onLevelStatus", 2));
        // level 0 turns the unit off and keeps the last level
        reply(DEV, 0, 0x364, bytes(0, 0));
        assertEquals(list(0x2000, false), list(unitOf(0).level, unitOf(0).onoff));
    }

    @Test
    public void levelAckModesGetsFormsAndReplies() {
        join();
        addDevice();
        // Unit 1 gives mask 2, and 0x3000 goes out as 0, 0x30.
        acks(0x361, 2, m -> mesh.levelSet(DEV, 1, (short) 0x3000, 1, 2, (byte) m), 0, 0x30, 1, 0, 0, 0, 2, 0);
        assertEquals(0x3000, unitOf(1).level); // the unack set, applied locally
        // A delta of -5 is sent as four two's-complement bytes 0xfb, 0xff, 0xff, 0xff.
        acks(0x365, 1, m -> mesh.levelDeltaSet(DEV, 0, -5, (byte) m), 0xfb, 0xff, 0xff, 0xff);
        acks(0x368, 1, m -> mesh.levelToggle(DEV, 0, 0x10, (byte) m), 0x10, 0, 0, 0);
        // This form sends only the two level bytes, with no time or delay.
        acks(0x38c, 1, m -> mesh.levelOnlySet(DEV, 0, (short) 0x1122, (byte) m), 0x22, 0x11);
        // A default transition time of 100 goes out as 0x64, 0, 0, 0.
        acks(0x352, 1, m -> mesh.lightDefaultTransitionTimeSet(DEV, 0, 100, (byte) m), 0x64, 0, 0, 0);
        acks(0x357, 1, m -> mesh.lightLevelRangeSet(DEV, 0, (short) 1, (short) 0xff, (byte) m), 1, 0, 0xff, 0);
        acks(0x35c, 1, m -> mesh.powerupStateSet(DEV, 0, bytes(2, 9), (byte) m), 2, 9);
        // The maximum (short) -1 is 0xffff and not below the minimum 1 when read unsigned, so this
        // call goes out.
        acks(0x4c, 1, m -> mesh.configLightnessRangeSet(DEV, 0, (short) 1, (short) -1, (byte) m), 1, 0, 0xff, 0xff);
        // Get requests carry only the opcode.
        is(unit(DEV, 1, 0x360), () -> mesh.levelGet(DEV, 0));
        is(unit(DEV, 1, 0x351), () -> mesh.lightDefaultTransitionTimeGet(DEV, 0));
        is(unit(DEV, 1, 0x356), () -> mesh.lightLevelRangeGet(DEV, 0));
        is(unit(DEV, 1, 0x35b), () -> mesh.powerupStateGet(DEV, 0));
        is(unit(DEV, 1, 0x4b), () -> mesh.configLightnessRangeGet(DEV, 0));
        // Ack mode 0 on a group picks the unack opcode 0x362.
        is(grp(new int[]{9}, 0x362, 1, 0, 2, 0, 0, 0, 3, 0), () -> mesh.levelSetGroup((byte) 9, (short) 1, 2, 3, (byte) 0));
        is(grp(new int[]{9, 10}, 0x365, 1, 0, 0, 0), () -> mesh.levelDeltaSetGroups(Arrays.asList(9, 10), 1, (byte) 1));
        is(macFrame(DEV_MAC, 1, 0x361, 5, 0, 1, 0, 0, 0, 2, 0), () -> mesh.levelSet(macBytes(DEV_MAC), 0, (short) 5, 1, 2, (byte) 1, null));
        // ranges are compared unsigned, before the mesh state
        assertEquals(Util.PL_INPUT_ERR, mesh.lightLevelRangeSet(DEV, 0, (short) -1, (short) 1, (byte) 1));
        // replies: level range and lightness range, default transition time (with and without time), power-up state
        reply(DEV, 0, 0x35a, bytes(0, 1, 0, 0xff, 0xff));
        assertEquals(list((byte) 0, (short) 1, (short) -1), cb("onLightnessRangeChanged", 2));
        reply(DEV, 0, 0x4f, bytes(1, 2, 0, 3, 0));
        assertEquals(list((byte) 1, (short) 2, (short) 3), cb("onLightnessRangeChanged", 2));
        // Bytes 0x10, 0x27 form 0x2710, which is 10000.
        reply(DEV, 0, 0x355, bytes(0, 0x10, 0x27, 0, 0));
        assertEquals(list((byte) 0, 10000), cb("onLightDefaultTransitionTimeChanged", 2));
        // A reply holding only the status byte reports a time of 0.
        reply(DEV, 0, 0x355, bytes(2));
        assertEquals(list((byte) 2, 0), cb("onLightDefaultTransitionTimeChanged", 2));
        // The bytes after the status byte are passed on as the power-up state in callback argument
        // 3.
        reply(DEV, 0, 0x35f, bytes(0, 3, 4));
        assertArrayEquals(bytes(3, 4), (byte[]) last("onPowerupStateChanged")[3]);
    }

    @Test
    public void ctlSetAndItsStatus() {
        join();
        addDevice();
        // lightness, temperature, delta UV, transition time (4), delay (2)
        is(unit(DEV, 2, 0x391, 0x10, 0, 0x20, 0, 0x30, 0, 1, 0, 0, 0, 2, 0), () -> mesh.ctlSet(DEV, 1, (short) 0x10, (short) 0x20, (short) 0x30, 1, 2, (byte) 1));
        reply(DEV, 1, 0x394, bytes(0x11, 0, 0x21, 0, 0x31, 0));
        // A CTL status sets function 4 and all three CTL fields from the reply.
        assertLight(unitOf(1), 4, 0x11, 0x21, 0x31);
        assertEquals(list((byte) 1, (short) 0x11, (short) 0x21, (short) 0x31), cb("onCTLStatus", 2));
    }

    @Test
    public void hslSetAndItsStatus() {
        join();
        addDevice();
        // lightness, hue, saturation
        is(unit(DEV, 1, 0x3d1, 0x30, 0, 0x10, 0, 0x20, 0), () -> mesh.hslSet(DEV, 0, (short) 0x10, (short) 0x20, (short) 0x30, (byte) 1));
        reply(DEV, 0, 0x3d4, bytes(0x31, 0, 0x11, 0, 0x21, 0));
        // An HSL status sets function 5.
        assertLight(unitOf(0), 5, 0x31, 0x11, 0x21);
        assertEquals(list((byte) 0, (short) 0x31, (short) 0x11, (short) 0x21), cb("onHSLStatus", 2));
    }

    @Test
    public void ctlHslAckModesGroupsAndLocalState() {
        join();
        addDevice(tlv(1, 2, 0, 0, 4, 0, 1, 0, 2, 0, 3, 0));
        acks(0x391, 2, m -> mesh.ctlSet(DEV, 1, (short) 5, (short) 6, (short) 7, 0, 0, (byte) m), 5, 0, 6, 0, 7, 0, 0, 0, 0, 0, 0, 0);
        assertLight(unitOf(1), 4, 5, 6, 7);
        // The temperature 0x12345 is cut to 16 bits: 0x45, 0x23 are sent and the unit stores
        // 0x2345, keeping its lightness and delta UV.
        acks(0x39b, 2, m -> mesh.ctlTemperatureSet(DEV, 1, 0x12345, 1, 2, (byte) m), 0x45, 0x23, 1, 0, 0, 0, 2, 0);
        assertLight(unitOf(1), 4, 5, 0x2345, 7);
        acks(0x39e, 1, m -> mesh.ctlTemperatureDeltaSet(DEV, 0, -1, (byte) m), 0xff, 0xff, 0xff, 0xff);
        // The temperature toggle value takes two bytes, with no time or delay.
        acks(0x3a7, 1, m -> mesh.ctlTemperatureToggle(DEV, 0, (short) 1, (byte) m), 1, 0);
        acks(0x3d1, 1, m -> mesh.hslSet(DEV, 0, (short) 1, (short) 2, (short) 3, (byte) m), 3, 0, 1, 0, 2, 0);
        assertLight(unitOf(0), 5, 3, 1, 2); // the unack set, applied locally in the same order
        assertEquals(list((byte) 0, (short) 3, (short) 1, (short) 2), cb("onHSLStatus", 2));
        // Hue and saturation deltas take four bytes; their toggles below take two.
        acks(0x3de, 1, m -> mesh.hslHueDeltaSet(DEV, 0, 9, (byte) m), 9, 0, 0, 0);
        acks(0x3e4, 1, m -> mesh.hslSaturationDeltaSet(DEV, 0, 8, (byte) m), 8, 0, 0, 0);
        acks(0x3e7, 1, m -> mesh.hslHueToggleSet(DEV, 0, (short) 7, (byte) m), 7, 0);
        acks(0x3ea, 1, m -> mesh.hslSaturationToggleSet(DEV, 0, (short) 6, (byte) m), 6, 0);
        is(unit(DEV, 2, 0x390), () -> mesh.ctlGet(DEV, 1));
        // Ack mode 2 gives 0x393 for a group CTL set.
        is(grp(new int[]{4}, 0x393, 1, 0, 2, 0, 3, 0, 0, 0, 0, 0, 0, 0), () -> mesh.ctlSetGroup((byte) 4, (short) 1, (short) 2, (short) 3, 0, 0, (byte) 2));
        is(grp(new int[]{4, 5}, 0x3a0, 2, 0, 0, 0), () -> mesh.ctlTemperatureDeltaSetGroups(Arrays.asList(4, 5), 2, (byte) 2));
        // The group HSL set reorders the values as the unit form does, giving 3, 1, 2.
        is(grp(new int[]{4}, 0x3d1, 3, 0, 1, 0, 2, 0), () -> mesh.hslSetGroup((byte) 4, (short) 1, (short) 2, (short) 3, (byte) 1));
    }

    /**
     * Builds n segments whose uuid bytes are i, i, i for i from 1, matching the per-segment bytes
     * expected in the config frames.
     */
    static List<DeviceBean.LightSegment> segments(int n) {
        List<DeviceBean.LightSegment> segs = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            DeviceBean.LightSegment s = new DeviceBean.LightSegment();
            s.uuid = bytes(i, i, i);
            segs.add(s);
        }
        return segs;
    }

    @Test
    public void lightModeControlAndRunningStatus() {
        join();
        // lightModeControl takes no unit argument: the frame goes to mask 1 with its two mode
        // bytes.
        is(unit(DEV, 1, 0x606, 1, 2), () -> mesh.lightModeControl(DEV, (byte) 1, (byte) 2, (byte) 1));
        // The three running-status bytes reach the callback unchanged.
        reply(DEV, 0, 0x609, bytes(1, 2, 3));
        assertEquals(list((byte) 1, (byte) 2, (byte) 3), cb("onLightModeRunningStatus", 2));
    }

    @Test
    public void lightModeConfigPreviewAndLimits() {
        join();
        // config: number, segment count, mode, then per segment 0, uuid (3), 4 zero bytes
        int[] seg2 = {2, 2, 9, 0, 1, 1, 1, 0, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 0};
        // Two segments give 3 + 2 × 8 = 19 bytes.
        acks(0x601, 1, m -> mesh.lightModeConfigSet(DEV, (byte) 2, (byte) 9, segments(2), (byte) m), seg2);
        // raw form: 0x40 | half the byte count
        acks(0x601, 1, m -> mesh.lightModeConfigMixSet(DEV, (byte) 2, (byte) 9, bytes(1, 2, 3, 4), (byte) m), 2, 0x42, 9, 1, 2, 3, 4);
        acks(0x606, 1, m -> mesh.lightModeControl(DEV, (byte) 0, (byte) 4, (byte) m), 0, 4);
        // The preview uses the config layout with 3 in the first byte; seg2 keeps that value for
        // the group config below, which passes 3 as its number.
        seg2[0] = 3;
        acks(0x606, 1, m -> mesh.lightModePreview(DEV, (byte) 9, segments(2), (byte) m), seg2);
        acks(0x606, 1, m -> mesh.lightModePreviewMix(DEV, (byte) 9, bytes(1, 2, 3, 4), (byte) m), 3, 0x42, 9, 1, 2, 3, 4);
        // out of range (one segment, config number over 63, 3 raw bytes): nothing before the get
        assertArrayEquals(unit(DEV, 1, 0x600), sent(() -> {
            mesh.lightModeConfigSet(DEV, (byte) 2, (byte) 9, segments(1), (byte) 1);
            mesh.lightModeConfigSet(DEV, (byte) 64, (byte) 9, segments(2), (byte) 1);
            mesh.lightModePreviewMix(DEV, (byte) 9, bytes(1, 2, 3), (byte) 1);
            return mesh.lightModeConfigGet(DEV);
        }));
        is(unit(DEV, 1, 0x605), () -> mesh.lightModeStatusGet(DEV));
        is(grp(new int[]{6}, 0x601, seg2), () -> mesh.lightModeConfigSetGroup((byte) 6, (byte) 3, (byte) 9, segments(2), (byte) 1));
        // Ack mode 2 gives 0x608 for a group mode control.
        is(grp(new int[]{6}, 0x608, 1, 5), () -> mesh.lightModeControlGroup((byte) 6, (byte) 1, (byte) 5, (byte) 2));
    }
}
