/*
 * Checks the sensor commands of the mesh API against the bytes they send and the node statuses
 * they parse. Each test joins with a known device and sends a command. It checks the parameter
 * bytes the command writes, then feeds a status frame. Finally it reads back the device bean's
 * sensor fields or the arguments the matching callback reported.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrirex.connectedmesh.lib.util.DeviceBean;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** P10: sensor settings, motion and lux settings, sensor data and conditions. */
public class SensorJobsTest extends KnownDeviceJobsBase {
    /**
     * Six-byte MAC used in the motion active limit frames and compared against the parsed limit.
     */
    static final byte[] M6 = {1, 2, 3, 4, 5, 6};

    @Test
    public void sensorSettingIsSentAndItsStatusUpdatesTheSensor() {
        joinWithDevice(3);
        DeviceBean.SensorSetting sensor = new DeviceBean.SensorSetting();
        sensor.property = 1;
        bean.unitInfoList.get(0).sensorList.add(sensor);
        // Parameters are property 1, on as 1, then sensitivity 300 little-endian as 0x2C, 0x01;
        // the trailing byte argument does not appear in them.
        expect(0x451, bytes(1, 1, 0x2C, 1), () -> mesh.sensorSettingSet(V, 0, (byte) 1, true, (short) 300, (byte) 1));

        // Status layout: unit 0, property 1, on 1, sensitivity 0x2C 0x01 (300), a four-byte
        // publish period 60, ten zero bytes, then a two-byte value 7 read as fastHigh.
        status(0, 0x454, concat(bytes(0, 1, 1, 0x2C, 1, 60, 0, 0, 0), new byte[10], bytes(7, 0)));
        // The status updates the sensor entry added to unit 0 before the command, matched by
        // property 1.
        assertTrue(sensor.onoff);
        assertEquals(300, sensor.sensitivity);
        Object[] cb = reported("onSensorSettingChanged");
        // Only the first four callback arguments are compared here; the fifth is the cadence
        // object checked next.
        assertArrayEquals(new Object[]{(byte) 0, (byte) 1, (byte) 1, (short) 300}, Arrays.copyOf(cb, 4));
        DeviceBean.SensorCadence cadence = (DeviceBean.SensorCadence) cb[4];
        assertEquals(Arrays.asList(60, (short) 7), Arrays.asList(cadence.publishPeriod, cadence.fastHigh));

        // a unit index becomes its mask bit, a value with the top bit set is the mask itself
        assertArrayEquals(unitFrame(V, 4, 0x480, bytes(1, 60, 0, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0)),
                sends(() -> mesh.sensorSettingCadenceSet(V, 2, (byte) 1, 60, (short) 1, (short) 2, (short) 3, (short) 4,
                        (short) 5, (short) 6, (byte) 1)));
        // Index 2 in the frame above went out as mask 4, while 0x80000006 goes out as mask 6 with
        // its top bit dropped.
        assertArrayEquals(unitFrame(V, 6, 0x45A, bytes(1, 9, 0)),
                sends(() -> mesh.sensorSettingSensitivitySet(V, 0x80000006, (byte) 1, (short) 9, (byte) 2)));
    }

    @Test
    public void conditionGoesToTheDeviceAndToTheGroup() {
        joinWithDevice(1);
        MeshFunc.ConditionParameter condition = new MeshFunc.ConditionParameter();
        // A condition with no pairs filled in writes no frame at all.
        assertSendsNothing(() -> mesh.conditionSet(V, 0, condition, (byte) 1));
        condition.pair[0] = new MeshFunc.IfPairParameter();
        condition.pair[1] = new MeshFunc.IfPairParameter();
        condition.pair[0].if0.type = MeshFunc.CONDITION_TYPE_LEVEL;
        condition.pair[0].if0.plIf = MeshFunc.CONDITION_BIGGER;
        condition.pair[0].if0.para = bytes(3, 4);
        condition.pair[0].andOr = 1;
        condition.andOr = 2;
        // Each pair takes nine bytes ending in its andOr (1 for pair 0), the default pair 1 is all
        // zeros, and the condition's andOr 2 closes the 19 bytes.
        byte[] para = bytes(1, 1, 3, 4, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2);
        expect(0x484, para, () -> mesh.conditionSet(V, 0, condition, (byte) 1));
        // The group form sends the same 19 parameter bytes with opcode 0x485, addressed to group
        // 5.
        assertArrayEquals(groupFrame(5, 0x485, para), sends(() -> mesh.conditionSetGroup((byte) 5, condition, (byte) 0)));
    }

    @Test
    public void motionActiveLimitsAreAddedDeletedAndListed() {
        joinWithDevice(1);
        // A 13-byte limit: type 2, luxLimit 0x130 little-endian, the MAC, then the bytes read back
        // as startHour 7 and endHour 18.
        byte[] limit = concat(bytes(2, 0x30, 1), M6, bytes(7, 30, 18, 0));
        // The add command puts a single 0 byte before the limit.
        expect(0x468, concat(bytes(0), limit), () -> mesh.sensorMotionActiveLimitAdd(V, 0, 2, 0x130, M6, 7, 30, 18, 0, (byte) 1));
        expect(0x469, concat(bytes(1, 2, 0, 0), M6, bytes(0, 0, 0, 0)), () -> mesh.sensorMotionActiveLimitDel(V, 0, M6, 2, (byte) 0));

        status(0, 0x46B, bytes(0, 9, 2));   // not 2 + 10 limits of 13 bytes
        assertEquals(0, calls("onSensorMotionActiveLimit").size());
        // Padded to 132 bytes, the length rule above holds, and count byte 1 gives a one-element
        // list parsed from the first 13-byte slot.
        status(0, 0x46B, Arrays.copyOf(concat(bytes(0, 1), limit), 132));
        List<?> limits = (List<?>) reported("onSensorMotionActiveLimit")[1];
        MeshFunc.MotionActiveLimit got = (MeshFunc.MotionActiveLimit) limits.get(0);
        assertEquals(Arrays.asList(1, 2, 0x130, 7, 18), Arrays.asList(limits.size(), got.type, got.luxLimit, got.startHour, got.endHour));
        assertArrayEquals(M6, got.mac);
    }

    @Test
    public void motionStepAndLuxSettingsAndTheirStatus() {
        joinWithDevice(1);
        // Nine step values 1 to 9, each a little-endian short.
        byte[] steps = bytes(1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0);
        expect(0x45E, concat(bytes(1), steps), () -> mesh.sensorMotionStepSettingSet(V, 0, (byte) 1,
                (short) 1, (short) 2, (short) 3, (short) 4, (short) 5, (short) 6, (short) 7, (short) 8, (short) 9, (byte) 1));
        // Lux parameters: the byte 2, then 10 and 20 as little-endian shorts.
        expect(0x463, bytes(2, 10, 0, 20, 0), () -> mesh.sensorLuxSettingSet(V, 0, (byte) 2, (short) 10, (short) 20, (byte) 1));

        status(0, 0x461, concat(bytes(0, 1), steps));
        // The callback gets the second step as a short and the others as ints, so the expected
        // array mixes both types.
        assertArrayEquals(new Object[]{(byte) 0, (byte) 1, 1, (short) 2, 3, 4, 5, 6, 7, 8, 9},
                reported("onSensorMotionStepSettingChanged"));
        status(0, 0x466, bytes(0, 2, 10, 0, 20, 0));
        assertArrayEquals(new Object[]{(byte) 0, (byte) 2, 10, 20}, reported("onSensorLuxTargetChanged"));
    }

    @Test
    public void sensorDataArrivesAsTlvsAndFromUnlistedSensorsOnThePublicChannel() {
        joinWithDevice(1);
        expect(0x45B, bytes(2), () -> mesh.sensorDataGet(V, 0, (byte) 2));
        // Each TLV is a length counting its type byte, then the type and data: type 2 with 0x10
        // 0x27, type 1 with 1 2 3, type 9 with one byte; type 9 is not reported.
        status(0, 0x45C, bytes(3, 2, 0x10, 0x27, 4, 1, 1, 2, 3, 2, 9, 0));   // lux, motion, an unknown type
        List<Object[]> data = calls("onSensorDataReceived");
        assertEquals(2, data.size());
        assertArrayEquals(new Object[]{(byte) 2, bytes(0x10, 0x27)}, Arrays.copyOfRange(data.get(0), 2, 4));
        assertArrayEquals(new Object[]{(byte) 1, bytes(1, 2, 3)}, Arrays.copyOfRange(data.get(1), 2, 4));

        byte[] mac = macBytes("F0:AC:D7:00:00:99");
        // A broadcast frame whose source, with address type 2, is a MAC that no join or ping has
        // put in the device list.
        byte[] head = concat(bytes(3, 0xff, 0xff, 0xff, 0xff, 0x14), mac, bytes(0x20, 0, 1, 0, 0, 2), mac, op(0x45C));
        deviceNotifies(concat(head, bytes(3, 2, 0x10, 0x27)));
        // The third report carries address type 2 and that MAC, so data from unlisted sources
        // still reaches the callback.
        assertArrayEquals(new Object[]{(byte) 2, mac, (byte) 2, bytes(0x10, 0x27)}, calls("onSensorDataReceived").get(2));
    }
}
