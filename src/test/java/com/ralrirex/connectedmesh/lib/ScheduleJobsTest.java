/*
 * Checks the time, schedule, astro, dynamic and client-control-target messages for one known
 * device, and every test first joins with it. expect asserts the payload that a call sends under
 * its opcode. status feeds a device status frame in, and reported or last return the callback
 * arguments so the parsed values can be compared. Multi-byte numbers travel low byte first
 * throughout, for example the year 2024 as E8 07 and -30 as E2 FF. Bad input is either refused or
 * produces no callback.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.Util;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

/** P11 time and schedules, P12 astro and dynamic, P13 client control target. */
public class ScheduleJobsTest extends KnownDeviceJobsBase {
    /**
     * A seven-byte control target that must travel unchanged inside schedule entries and the
     * client target messages.
     */
    static final byte[] TARGET = {0x21, 0, 0, 0, 0, 0, 0};

    @Test
    public void timeIsSetAndReportedAndADeviceAskingForItGetsItUnacknowledged() {
        joinWithDevice(1);
        Calendar wednesday = new GregorianCalendar(2024, Calendar.JANUARY, 31, 13, 14, 15);
        byte[] time = bytes(0xE8, 0x07, 0, 31, 13, 14, 15, 3, 8);   // year, month from 0, day, h:m:s, weekday from Sunday 0, zone
        // The last two bytes are the weekday 3 for this Wednesday and the call's zone argument 8.
        expect(0x491, time, () -> mesh.timeSet(V, 0, wednesday, (byte) 8, (byte) 1));
        assertArrayEquals(groupFrame(5, 0x497, bytes(1, 2, 3, 0, 4, 5, 6)), sends(() -> mesh.timeSyncSettingGroup((byte) 5,
                (byte) 1, (byte) 2, (short) 3, (byte) 4, (byte) 5, (byte) 6, (byte) 0)));
        // A null calendar is refused with PL_INPUT_ERR, and nothing is sent.
        assertEquals(Util.PL_INPUT_ERR, mesh.timeSet(V, 0, null, (byte) 8, (byte) 1));

        status(0, 0x494, concat(bytes(0), time));
        // The month byte 0 is reported as 1, so the callback counts months from 1.
        assertArrayEquals(new Object[]{(byte) 0, 2024, 1, 31, 13, 14, 15, 3, 8}, reported("onTimeStatus"));

        // A device's 0x49B request is answered with an unacknowledged 0x492 frame. Its 17-byte
        // header is followed by the current year, which shows that the answer carries the phone's
        // own clock.
        byte[] sent = sends(() -> status(0, 0x49B, NONE));
        assertArrayEquals(unitFrame(V, 1, 0x492, NONE), Arrays.copyOf(sent, 17));
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), Util.byte2short(sent, 17));
    }

    @Test
    public void schedulesAreSetSwitchedDeletedAndListed() {
        joinWithDevice(1);
        // An entry is 16 bytes: six leading bytes, the seven-byte TARGET, and the three values 2,
        // 50, 10. scheduleSet puts the schedule number 4 in front.
        byte[] entry = concat(bytes(1, MeshFunc.SCHEDULE_TYPE_REPEAT_WEEK, 0x7F, 6, 30, 1), TARGET, bytes(2, 50, 10));
        expect(0x4C1, concat(bytes(4), entry), () -> mesh.scheduleSet(V, 0, (byte) 4, (byte) 1,
                MeshFunc.SCHEDULE_TYPE_REPEAT_WEEK, (byte) 0x7F, (byte) 6, (byte) 30, (byte) 1, TARGET, (byte) 2, (byte) 50, (byte) 10, (byte) 1));
        expect(0x4C2, bytes(4, 0), () -> mesh.scheduleOnoff(V, 0, (byte) 4, (byte) 0, (byte) 0));
        expect(0x4C6, bytes(4), () -> mesh.scheduleDel(V, 0, (byte) 4, (byte) 2));

        status(0, 0x4C7, bytes(0));
        assertEquals((byte) 0, last("onScheduleStatus")[2]);
        status(0, 0x4C8, Arrays.copyOf(entry, 100));   // not 10 entries of 16 bytes
        assertEquals(0, calls("onScheduleList").size());
        // 160 bytes hold exactly ten 16-byte entries. Minute 30 and transition 10 are read back
        // from the first entry.
        status(0, 0x4C9, Arrays.copyOf(entry, 160));
        List<?> list = (List<?>) reported("onScheduleList")[1];
        MeshFunc.ScheduleParameter first = (MeshFunc.ScheduleParameter) list.get(0);
        assertEquals(Arrays.asList(1, 10, (byte) 30, (byte) 10),
                Arrays.asList(reported("onScheduleList")[0], list.size(), first.minute, first.actionTransitionTIme));
        assertArrayEquals(TARGET, first.controlTarget);
    }

    @Test
    public void astroPlaceAndClocksAreSetAndReported() {
        joinWithDevice(1);
        byte[] place = bytes(1, 2, 0, 0, 0xB4, 0x41, 0, 0x80, 0xE4, 0x42, 8);   // 22.5f, 114.25f
        expect(0x4F1, place, () -> mesh.astroSet(V, 0, false, (byte) 1, (byte) 2, 22.5f, 114.25f, (byte) 8, (byte) 1));
        // The true form uses opcode 0x4F2 and sends a single byte.
        expect(0x4F2, bytes(1), () -> mesh.astroSet(V, 0, true, (byte) 1, (byte) 2, 0, 0, (byte) 8, (byte) 0));
        status(0, 0x4F4, concat(bytes(0), place));
        assertArrayEquals(new Object[]{(byte) 0, (byte) 1, (byte) 2, 22.5f, 114.25f, (byte) 8}, reported("onAstroStatus"));

        DeviceBean.AstroClock clock = new DeviceBean.AstroClock();
        clock.index = 1;
        clock.offsetMinute = -30;
        clock.funcPara = bytes(1, 2, 3, 4, 5, 6);
        // offsetMinute -30 travels as E2 FF, the two's-complement short low byte first, and the
        // six funcPara bytes close the entry.
        byte[] reg = concat(bytes(1, 1, 0xE2, 0xFF, 0, 0), clock.funcPara);
        expect(0x4F6, reg, () -> mesh.astroRegSet(V, 0, Collections.singletonList(clock), (byte) 1));
        status(0, 0x4F9, concat(bytes(0), reg));
        DeviceBean.AstroClock got = (DeviceBean.AstroClock) ((List<?>) last("onAstroRegStatus")[3]).get(0);
        assertEquals(Arrays.asList((byte) 1, (short) -30), Arrays.asList(got.index, got.offsetMinute));
        assertArrayEquals(clock.funcPara, got.funcPara);
        // A status with nothing after the status byte reports a null clock list.
        status(0, 0x4F9, bytes(0));
        assertNull(last("onAstroRegStatus")[3]);
    }

    @Test
    public void dynamicAndDayNightSettingsAndTheirStatus() {
        joinWithDevice(1);
        // The six values 3 to 8, each as a little-endian two-byte number.
        byte[] six = bytes(3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0);
        expect(0x502, concat(bytes(1, 2), six), () -> mesh.dynamicSet(V, 0, false, (byte) 1, (byte) 2, 3, 4, 5, 6, 7, 8, (byte) 1));
        // Like astroSet, the true form switches to its own opcode, 0x503, and sends one byte.
        expect(0x503, bytes(1), () -> mesh.dynamicSet(V, 0, true, (byte) 1, (byte) 2, 3, 4, 5, 6, 7, 8, (byte) 0));
        expect(0x4FA, bytes(1), () -> mesh.dynamicFastSet(V, 0, (byte) 1, (byte) 0));
        expect(0x4FD, six, () -> mesh.dynamicDayNightSet(V, 0, 3, 4, 5, 6, 7, 8, (byte) 1));

        status(0, 0x505, concat(bytes(1, 2, 9), six));
        assertArrayEquals(new Object[]{(byte) 1, (byte) 2, (byte) 9, 3, 4, 5, 6, 7, 8}, reported("onDynamicStatus"));
        status(0, 0x500, concat(bytes(0), six));
        assertArrayEquals(new Object[]{(byte) 0, 3, 4, 5, 6, 7, 8}, reported("onDayNightStatus"));
    }

    @Test
    public void clientControlTargetIsSetAndReported() {
        joinWithDevice(1);
        expect(0x541, concat(bytes(1), TARGET), () -> mesh.clientControlTargetSet(V, 0, (byte) 1, TARGET, (byte) 1));
        status(0, 0x544, concat(bytes(0, 1), TARGET));
        assertArrayEquals(new Object[]{(byte) 0, (byte) 1, TARGET}, reported("onClientControlTargetStatus"));
        // A payload holding only the status byte 2 reports a null target.
        status(0, 0x544, bytes(2));
        assertArrayEquals(new Object[]{(byte) 2, (byte) 1, null}, reported("onClientControlTargetStatus"));
    }
}
