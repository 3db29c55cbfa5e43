package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralrirex.connectedmesh.lib.util.AttributesManagement;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.Util;

import org.junit.Test;

import java.util.Arrays;

/** P1: composition, ping and ping status. */
public class PingStatusJobsTest extends ProfileJobsBase {

    @Test
    public void pingStatusTlvsFillTheDeviceList() {
        join();
        is(unit(DEV, 1, 2), () -> mesh.ping(DEV));
        reply(DEV, 0, 4, concat(basic(0x1112, 0x05b9, 0x1112, DEV_MAC, 2),
                tlv(1, 2, 0, 1, 4, 0, 0x00, 0x01, 0x00, 0x02, 0x10, 0),
                tlv(2, 'L', 'a', 'm', 'p'), tlv(3, 1, 0x05, 0x02), tlv(0x20, 0xAB)));

        DeviceBean d = mesh.API_get_list().get(0);
        DeviceBean.UnitInfo u0 = d.unitInfoList.get(0), u1 = d.unitInfoList.get(1);
        assertArrayEquals(DEV, d.vAddr);
        assertEquals(list(DEV_MAC, "4370 1.2", "Lamp", true, true, list(0, 2)), list(d.btAddrStr, d.ver, d.deviceName, d.online, u0.onoff, u0.groupList));
        assertEquals(list(4, 256, 512, 16, 256, list(1)), list(u1.functionId, u1.ctl.lightness, u1.ctl.temperature, u1.ctl.deltaUv, u1.level, u1.groupList));
        assertSame(d, last("onPingStatusVendorHandler")[0]);
        assertEquals((byte) 0x20, last("onPingStatusVendorHandler")[1]);
        assertArrayEquals(bytes(0xAB), (byte[]) last("onPingStatusVendorHandler")[3]);
        assertEquals(8, last("onMeshStatusChanged")[0]);
    }

    @Test
    public void tlvRulesSegmentsSortingAndReplacement() {
        join();
        // restore state per unit by its own restore function, toggle-up pairs, group id lists, scene toggles
        DeviceBean d = addDevice(tlv(8, 4, 0, 0x10, 0, 0x20, 0, 0x30, 0, 3, 0, 0x40, 0),
                tlv(9, 1, 0, 0, 1), tlv(7, 2, 5, 9, 0), tlv(10, 3, 0, 0xff, 0xff), tlv(13, 2, 1));
        DeviceBean.UnitInfo u0 = d.unitInfoList.get(0), u1 = d.unitInfoList.get(1);
        assertEquals(list(4, 16, 32, 48, 3, 64), list(u0.restoreFunctionId, u0.restoreCtl.lightness, u0.restoreCtl.temperature, u0.restoreCtl.deltaUv, u1.restoreFunctionId, u1.restoreLevel));
        assertTrue(u0.levelToggleUP && !u0.temperatureToggleUP && !u1.levelToggleUP && u1.temperatureToggleUP);
        assertEquals(list(list(5, 9), (short) 3, (short) -1, 0x0102), list(u0.groupList, u0.sceneToggle, u1.sceneToggle, d.profileVer));

        // a TLV longer than the frame ends parsing (name not taken); without a basic TLV nothing is listed
        byte[] other = bytes(0x01, 0, 0, 0x80);
        reply(other, 0, 4, concat(basic(0x1111, 0x05b9, 1, "F0:AC:D7:00:00:01", 1), bytes(9, 2, 'x')));
        reply(bytes(3, 0, 0, 0x80), 0, 4, tlv(2, 'y'));
        assertEquals(list(2, ""), list(mesh.API_get_list().size(), mesh.API_get_list().get(0).deviceName));
        assertArrayEquals(other, mesh.API_get_list().get(0).vAddr); // kept sorted by virtual address

        // a status split into 04 04 segments is reassembled, also after a message whose last segment was lost;
        // the same MAC replaces its entry
        deviceNotifies(bytes(4, 4, 0x21, 9, 9, 9));
        byte[] status = concat(bytes(3), OWN, bytes(0x20, 0, 1, 0, 0, 1), DEV, le(4),
                basic(0x1112, 0x05b9, 0x1112, DEV_MAC, 1), tlv(2, 'N', 'e', 'w'));
        deviceNotifies(concat(bytes(4, 4, 0x21), Arrays.copyOf(status, 20)));
        deviceNotifies(concat(bytes(4, 4, 0x22), Arrays.copyOfRange(status, 20, status.length)));
        assertEquals(list(2, "New"), list(mesh.API_get_list().size(), mesh.API_get_device_by_vaddr(DEV).deviceName));
    }

    @Test
    public void legacyPingStatus() {
        join();
        // ids, MAC, 1 unit, 1 group byte per unit, unit state (on/off on), name, no group names
        reply(DEV, 0, 3, concat(le(0x1112), bytes(1, 2), le(0x05b9), le(0x1112), macBytes(DEV_MAC), bytes(1, 1, 0x04, 2, 0, 1, 3, 'O', 'l', 'd', 0)));
        DeviceBean d = mesh.API_get_device_by_vaddr(DEV);
        assertEquals(list(DEV_MAC, "Old", true, true, list(2)), list(d.btAddrStr, d.deviceName, d.online, unitOf(0).onoff, unitOf(0).groupList));
        assertEquals(8, last("onMeshStatusChanged")[0]);
    }

    @Test
    public void unknownProductIsLearntThroughComposGet() {
        join();
        int n = RadioShadows.written.size();
        deviceNotifies(bytes(1, 2, 0, 0, 0, 0, 0, 0, 1, 0)); // one device in the mesh
        awaitWritten(n + 1);
        // all devices online with an unknown app id -> composGet to unit 0 of that device
        is(unit(DEV, 1, 0), () -> {
            reply(DEV, 0, 4, basic(0x2222, 0x05b9, 7, DEV_MAC, 1));
            return 0;
        });
        assertFalse(AttributesManagement.getInstance().isFuncSupport(0x2222, 0x05b9, 7, 0, 4));
        // compos status: appearance, 1 unit with functions 2 and 4
        reply(DEV, 0, 1, bytes(0xc0, 0x07, 1, 2, 2, 0, 4, 0));
        assertEquals(list(0x07c0, list(2, 4)), list(mesh.API_get_device_by_vaddr(DEV).appearance, unitOf(0).functionList));
        // functions 4 and 5 bring 3 (level) with them
        assertTrue(AttributesManagement.getInstance().isFuncSupport(0x2222, 0x05b9, 7, 0, 4));
        assertTrue(AttributesManagement.getInstance().isFuncSupport(0x2222, 0x05b9, 7, 0, 3));
    }

    @Test
    public void compositionDiscoveryEndsWithStatus8() {
        join();
        deviceNotifies(bytes(1, 2, 0, 0, 0, 0, 0, 0, 1, 0)); // one device in the mesh
        reply(DEV, 0, 4, basic(0x2222, 0x05b9, 7, DEV_MAC, 1)); // unknown: composGet, 3 s timeout
        int n = calls("onMeshStatusChanged").size();
        // the reply for the last unknown combination ends the run
        reply(DEV, 0, 1, bytes(0xc0, 0x07, 1, 1, 2, 0));
        assertEquals(list(8), firstArgs("onMeshStatusChanged").subList(n, calls("onMeshStatusChanged").size()));

        // another unknown device that never answers: the timeout ends the run
        reply(DEV, 0, 4, basic(0x3333, 0x05b9, 7, DEV_MAC, 1));
        n = calls("onMeshStatusChanged").size();
        idleFor(3000);
        assertEquals(list(8), firstArgs("onMeshStatusChanged").subList(n, calls("onMeshStatusChanged").size()));
    }

    @Test
    public void lowPowerPingAndSleep() {
        join();
        is(macFrame("FF:FF:FF:FF:FF:FF", 1, 5), () -> mesh.pingLowPowerAll());
        // low-power status from a MAC source: basic TLV (appId, version, cid, pid, appearance), profile version
        deviceNotifies(concat(bytes(3), OWN, bytes(0x20, 0, 1, 0, 0, 2), macBytes("F0:AC:D7:00:00:09"), le(6),
                tlv(0, 0x07, 0xf1, 3, 4, 0xb9, 0x05, 0x09, 0, 0xc2, 0x04), tlv(13, 1, 0)));
        assertEquals(list("F0:AC:D7:00:00:09", 0xf107, 3, 4, 0x05b9, 9, 0x04c2, 1), cb("onLowPowerDeviceFound", 0));
        assertTrue(mesh.API_get_list().isEmpty());
        is(unit(DEV, 1, 0x5e, 0x45, 0x23), () -> mesh.lowPowerGoSleep(DEV, 0x12345));
    }

    @Test
    public void pingFormsAndTheListTheyKeep() {
        assertEquals(Util.PL_MESH_NOT_JOINED, mesh.ping(DEV));
        join();
        assertEquals(Util.PL_INPUT_ERR, mesh.ping(bytes(1, 2, 3)));
        addDevice();
        // broadcast ping with ttl 3 keeps the list, offline
        is(unit(BCAST, 1, 2, 3, 0x34, 0x12), () -> mesh.ping(BCAST, (byte) 3, (short) 0x1234));
        assertFalse(mesh.API_get_list().get(0).online);
        // "no change" short-mode reply brings it back online
        deviceNotifies(concat(bytes(3), OWN, bytes(0x20, 8), macBytes(DEV_MAC), bytes(0, 0, 0, 0, 0, 7, 0)));
        assertTrue(mesh.API_get_list().get(0).online);
        mesh.setAllOffLine();
        assertEquals(0, mesh.getOnlineNum());
        is(unit(BCAST, 1, 2, 1), () -> mesh.ping(BCAST, (byte) 1));
        assertTrue(mesh.API_get_list().isEmpty());
        addDevice();
        is(unit(BCAST, 1, 2), () -> mesh.pingAll());
        assertNull(mesh.API_get_device_by_vaddr(DEV));
        is(grp(new int[]{5}, 2, 2, 1, 0), () -> mesh.pingGroup((byte) 5, (byte) 2, (short) 1));
        is(unit(DEV, 4, 0), () -> mesh.composGet(DEV, 2));
    }
}
