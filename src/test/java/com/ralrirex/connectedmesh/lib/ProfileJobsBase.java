package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralrirex.connectedmesh.lib.util.DeviceBean;

import java.util.Arrays;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.IntUnaryOperator;

/** The profile jobs' frames: the phone's unit and group commands, the device's status replies. */
abstract class ProfileJobsBase extends MeshTestBase {
    static final byte[] OWN = bytes(0x01, 0, 0, 0x80);
    static final byte[] DEV = bytes(0x02, 0, 0, 0x80);
    static final String DEV_MAC = "F0:AC:D7:00:00:02";
    static final byte[] BCAST = bytes(0xff, 0xff, 0xff, 0xff);

    /** Joins as central; the node tells the phone its own virtual address (01 0A). */
    void join() {
        joinAsCentral();
        deviceNotifies(concat(bytes(0x01, 0x0A), OWN));
    }

    static byte[] le(int v) {
        return bytes(v, v >> 8);
    }

    /** Runs an API call that must return PL_OK and write one frame; returns that frame. */
    static byte[] sent(IntSupplier call) {
        int n = RadioShadows.written.size();
        assertEquals(0, call.getAsInt());
        List<byte[]> w = awaitWritten(n + 1);
        assertEquals(n + 1, w.size());
        return w.get(n);
    }

    /** The call writes exactly this frame. */
    static void is(byte[] frame, IntSupplier call) {
        assertArrayEquals(frame, sent(call));
    }

    /** Ack modes of a set command: 1 (ack) sends op, 0 (unack) op + 1, 2 (ack-all) op + 2, others nothing. */
    static void ackModes(int op, IntFunction<byte[]> frame, IntUnaryOperator call) {
        int n = RadioShadows.written.size();
        for (int m : new int[]{3, 1, 0, 2}) assertEquals(0, call.applyAsInt(m));
        List<byte[]> w = awaitWritten(n + 3);
        assertEquals(n + 3, w.size());
        for (int i = 0; i < 3; i++) assertArrayEquals(frame.apply(op + i), w.get(n + i));
    }

    /** ackModes of a command to DEV, unit mask mask, with these params. */
    static void acks(int op, int mask, IntUnaryOperator call, int... p) {
        ackModes(op, o -> unit(DEV, mask, o, p), call);
    }

    /** 03 dst 20 | mode 0, unit mask, 0, addrType 1, own vaddr, opcode, params. */
    static byte[] unit(byte[] dst, int mask, int op, int... p) {
        return concat(bytes(3), dst, bytes(0x20, 0), le(mask), bytes(0, 1), OWN, le(op), bytes(p));
    }

    /** 03 broadcast 14 mac 20 | mode 0, unit mask, 0, addrType 2, phone MAC, opcode, params. */
    static byte[] macFrame(String mac, int mask, int op, int... p) {
        return concat(bytes(3), BCAST, bytes(0x14), macBytes(mac), bytes(0x20, 0), le(mask), bytes(0, 2), macBytes(PHONE_MAC), le(op), bytes(p));
    }

    /** 03 broadcast 20 | mode 1, group count, groups, 0, addrType 1, own vaddr, opcode, params. */
    static byte[] grp(int[] groups, int op, int... p) {
        byte[] g = new byte[groups.length];
        for (int i = 0; i < g.length; i++) g[i] = (byte) groups[i];
        return concat(bytes(3), BCAST, bytes(0x20, 1, g.length), g, bytes(0, 1), OWN, le(op), bytes(p));
    }

    /** A unit's status from src (addrType 1), as a 0x03 data event on channel 0x20. */
    void reply(byte[] src, int unit, int op, byte[] p) {
        deviceNotifies(concat(bytes(3), OWN, bytes(0x20, 0), le(1 << unit), bytes(unit, 1), src, le(op), p));
    }

    static byte[] tlv(int type, int... v) {
        return concat(bytes(v.length + 1, type), bytes(v));
    }

    /** Basic TLV: appId, version 1.2, companyId, productId, MAC, unit count. */
    static byte[] basic(int appId, int cid, int pid, String mac, int units) {
        return concat(bytes(16, 0), le(appId), bytes(1, 2), le(cid), le(pid), macBytes(mac), bytes(units));
    }

    /** DEV answers a ping (TLV ping status) as a known two-unit light; returns its bean. */
    DeviceBean addDevice(byte[]... tlvs) {
        reply(DEV, 0, 4, concat(basic(0x1112, 0x05b9, 0x1112, DEV_MAC, 2), concat(tlvs)));
        return mesh.API_get_device_by_vaddr(DEV);
    }

    DeviceBean.UnitInfo unitOf(int i) {
        return mesh.API_get_device_by_vaddr(DEV).unitInfoList.get(i);
    }

    /** The arguments of the last call of a callback, from index from on. */
    List<Object> cb(String name, int from) {
        Object[] a = last(name);
        return Arrays.asList(Arrays.copyOfRange(a, from, a.length));
    }

    static List<Object> list(Object... o) {
        return Arrays.asList(o);
    }
}
