package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;

import com.ralrirex.connectedmesh.lib.util.DeviceBean;

import java.util.List;

/** Frames of the profile channel 0x20 as the phone sends them and as a node answers (P15-P21). */
abstract class UnitFrameJobsBase extends MeshTestBase {
    static final byte[] NODE = {1, 2, 3, 4};
    static final byte[] NODE_SRC = {1, 2, 3, 4, 0, 0};
    private int seen;

    /** Joined as central; the login write is already consumed. */
    void joined() {
        joinAsCentral();
        seen = awaitWritten(1).size();
    }

    /** The next frame the phone wrote after the last one looked at. */
    byte[] next() {
        List<byte[]> w = awaitWritten(seen + 1);
        return w.get(seen++);
    }

    /** Asserts the next frame is a unit control packet from own_vAddr 0 to dst: unit mask 1, opcode and parameters. */
    void assertSent(byte[] dst, int opcode, byte[] params) {
        assertArrayEquals(concat(bytes(3), dst, bytes(0x20, 0, 1, 0, 0, 1, 0, 0, 0, 0, opcode, opcode >> 8), params), next());
    }

    /** A node's unit status: mode 0, unit mask 1, unit 0, from its virtual address. */
    void nodeReplies(byte[] src, int opcode, byte[] params) {
        deviceNotifies(concat(bytes(3, 0, 0, 0, 0, 0x20, 0, 1, 0, 0, 1), src, bytes(opcode, opcode >> 8), params));
    }

    /** Asserts the last call of a callback: source address type 1, NODE, then these arguments. */
    void assertFromNode(String callback, Object... args) {
        assertArrayEquals(concatArgs(new Object[]{(byte) 1, NODE_SRC}, args), last(callback));
    }

    private static Object[] concatArgs(Object[] a, Object[] b) {
        Object[] out = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** A ping reply puts the node in the device list; units are added as the ping status would. */
    DeviceBean knownNode(String mac, byte[] vaddr, int units) {
        deviceNotifies(concat(bytes(3, 0, 0, 0, 0, 0xff), macBytes(mac), vaddr, bytes(0x8d, 0xf1, 1, 0)));
        DeviceBean bean = mesh.getDeviceByMac(mac);
        for (int i = 0; i < units; i++) bean.unitInfoList.add(new DeviceBean.UnitInfo());
        bean.unitNum = (byte) units;
        return bean;
    }
}
