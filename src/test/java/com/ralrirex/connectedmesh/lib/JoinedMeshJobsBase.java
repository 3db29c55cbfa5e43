package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertTrue;

import com.ralrirex.connectedmesh.lib.util.DeviceBean;

import java.util.List;
import java.util.function.BooleanSupplier;

/** A joined mesh with the phone at OWN and the node DEVICE_MAC at V, for the jobs on a joined mesh. */
public abstract class JoinedMeshJobsBase extends MeshTestBase {
    static final byte[] V = bytes(1, 0, 0, 0);
    static final byte[] OWN = bytes(0x01, 0x80, 0, 0);
    static final byte[] BROADCAST = bytes(0xff, 0xff, 0xff, 0xff);

    /** The node's answer to a ping: its MAC, its vaddr, app id 0xf18d, version 1.2. */
    static byte[] pingReply(String mac, int vaddr) {
        return concat(bytes(3, 0, 0, 0, 0, 0xff), macBytes(mac), bytes(vaddr, 0, 0, 0, 0x8d, 0xf1, 1, 2));
    }

    /** Joins; the node gives the phone its vaddr OWN and answers a ping, so it is in the list. */
    DeviceBean joinWithNode() {
        joinAsCentral();
        deviceNotifies(concat(bytes(0x01, 0x0a), OWN));
        deviceNotifies(pingReply(DEVICE_MAC, 1));
        return mesh.API_get_list().get(0);
    }

    /** The node reports the number of devices in the mesh. */
    void deviceCount(int n) {
        deviceNotifies(bytes(0x01, 0x02, 0, 0, 0, 0, 0, 0, n, 0));
    }

    /** The call is accepted; returns the packet it wrote. */
    static byte[] sent(BooleanSupplier call) {
        int before = RadioShadows.written.size();
        assertTrue(call.getAsBoolean());
        List<byte[]> w = awaitWritten(before + 1);
        assertTrue("nothing written", w.size() > before);
        return w.get(before);
    }

    int lastStatus() {
        List<Object> s = firstArgs("onMeshStatusChanged");
        return (int) s.get(s.size() - 1);
    }
}
