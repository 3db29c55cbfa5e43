package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;

import com.ralrirex.connectedmesh.lib.util.DeviceBean;

import java.util.Arrays;
import java.util.List;

/** The joined phone and one known mesh device at {@link #V}, for the profile command jobs. */
abstract class KnownDeviceJobsBase extends MeshTestBase {
    static final byte[] V = {0x21, 0, 0, 0};
    static final byte[] NONE = {};
    DeviceBean bean;

    /** Joins as central; the device with this many units is in the device list. */
    void joinWithDevice(int units) {
        joinAsCentral();
        awaitWritten(1);
        bean = new DeviceBean();
        bean.vAddr = V.clone();
        bean.btAddrStr = "F0:AC:D7:00:00:21";
        bean.unitNum = (byte) units;
        for (int i = 0; i < units; i++) bean.unitInfoList.add(new DeviceBean.UnitInfo());
        mesh.API_get_list().add(bean);
    }

    /** The frames the call writes to the radio. */
    static List<byte[]> sends(int count, Runnable call) {
        int n = RadioShadows.written.size();
        call.run();
        List<byte[]> w = awaitWritten(n + count);
        return w.subList(n, w.size());
    }

    static byte[] sends(Runnable call) {
        return sends(1, call).get(0);
    }

    /** The call sends this unit frame to V with unit mask 1. */
    static void expect(int opcode, byte[] params, Runnable call) {
        assertArrayEquals(unitFrame(V, 1, opcode, params), sends(call));
    }

    /** The last call of this callback, after its addrType and addr. */
    Object[] reported(String callback) {
        Object[] args = last(callback);
        return Arrays.copyOfRange(args, 2, args.length);
    }

    /** The call sends nothing: the next frame on the radio is the time get that follows it. */
    void assertSendsNothing(Runnable call) {
        expect(0x490, NONE, () -> {
            call.run();
            mesh.timeGet(V, 0);
        });
    }

    static byte[] op(int opcode) {
        return bytes(opcode, opcode >> 8);
    }

    /** API_send_profile_data: unit control packet from own vaddr 0. */
    static byte[] unitFrame(byte[] dst, int mask, int opcode, byte[] params) {
        return concat(bytes(3), dst, bytes(0x20, 0, mask, mask >> 8, 0, 1, 0, 0, 0, 0), op(opcode), params);
    }

    /** The group form: broadcast, control mode 1 with one group. */
    static byte[] groupFrame(int group, int opcode, byte[] params) {
        return concat(bytes(3, 0xff, 0xff, 0xff, 0xff, 0x20, 1, 1, group, 0, 1, 0, 0, 0, 0), op(opcode), params);
    }

    /** The device at V answers from this unit with a status message. */
    void status(int unit, int opcode, byte[] params) {
        deviceNotifies(concat(bytes(3), V, bytes(0x20, 0, 1, 0, unit, 1), V, op(opcode), params));
    }
}
