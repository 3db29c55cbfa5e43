/*
 * Checks the device list that the library builds from ping replies. After a central join and a
 * device count of 2, API_ping_all writes a broadcast frame, and each reply adds a DeviceBean that
 * can be found by vaddr, by MAC bytes, by type and address, or by MAC string. The list returned by
 * API_get_list is changed in place, so one reference held by the test reflects later replies, the
 * online count and a new ping that empties it. The second case covers a call before joining, a
 * truncated reply and address forms that match nothing.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralrirex.connectedmesh.lib.util.DeviceBean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** M11: the device list, filled by the replies to API_ping_all. */
public class DeviceListJobsTest extends JoinedMeshJobsBase {
    static final String MAC2 = "F0:AC:D7:44:55:66";

    @Test
    public void pingAllRepliesFillTheSortedList() {
        joinAsCentral();
        // The node gives the phone its own vaddr OWN first, because the ping frame checked below
        // carries OWN as its source.
        deviceNotifies(concat(bytes(0x01, 0x0a), OWN));
        deviceCount(2);
        assertEquals(2, mesh.API_get_dev_num());
        // Two frames are written by now, the login and the write the device count triggers, so the
        // ping is the next frame.
        awaitWritten(2);
        assertArrayEquals(concat(bytes(3), BROADCAST, bytes(0xfe), OWN), sent(mesh::API_ping_all));
        // MAC2 answers first with vaddr 2 but lands second, because the list is ordered by vaddr
        // and DEVICE_MAC has vaddr 1.
        deviceNotifies(pingReply(MAC2, 2));
        deviceNotifies(pingReply(DEVICE_MAC, 1));

        List<DeviceBean> list = mesh.API_get_list();
        assertEquals(2, list.size());
        DeviceBean first = list.get(0);
        assertEquals(DEVICE_MAC, first.btAddrStr);
        // The app id bytes 0x8d, 0xf1 are read little-endian as 0xf18d = 61837, and the version
        // bytes 1 and 2 become "1.2".
        assertEquals("61837 1.2", first.ver);
        assertEquals(MAC2, list.get(1).btAddrStr);
        assertSame(first, mesh.API_get_device_by_vaddr(V));
        assertSame(first, mesh.API_get_device_by_mac(macBytes(DEVICE_MAC)));
        assertSame(first, mesh.getDeviceBeanByType((byte) 2, macBytes(DEVICE_MAC)));
        // A lowercase MAC string still finds the bean, so the string lookup ignores case.
        assertSame(first, mesh.getDeviceByMac(DEVICE_MAC.toLowerCase()));
        // Each of the two replies reports status 8 once.
        assertEquals(2, firstArgs("onMeshStatusChanged").stream().filter(s -> (int) s == 8).count());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(MeshService.UPDATE_DEVICE_LIST, sent.get(sent.size() - 1).getAction());

        // A known device that answers again moves to its new address instead of being added.
        deviceNotifies(pingReply(DEVICE_MAC, 3));
        assertEquals(2, list.size());
        // The new vaddr 3 is greater than MAC2's 2, so the moved bean now sorts to index 1.
        assertEquals(DEVICE_MAC, list.get(1).btAddrStr);
        assertNull(mesh.getDeviceBean(V));

        // The short-mode ping status (control mode 8, status 7) marks a device online.
        assertEquals(0, mesh.getOnlineNum());
        deviceNotifies(concat(bytes(3, 0, 0, 0, 0, 0x20, 8), macBytes(MAC2), bytes(2, 0, 0, 0, 0, 7, 0)));
        assertEquals(1, mesh.getOnlineNum());

        // A new ping starts the list again.
        mesh.API_ping_all();
        // The list reference taken before the new ping is empty now, which shows the ping clears
        // the existing list rather than replacing it.
        assertEquals(0, list.size());
    }

    @Test
    public void shortRepliesAndWrongAddressFormsFindNothing() {
        assertFalse(mesh.API_ping_all());
        joinAsCentral();
        deviceNotifies(pingReply(DEVICE_MAC, 1));
        // pingReply builds 6 + 6 + 8 = 20 bytes, so cutting it to 19 leaves a reply one byte
        // short, and it is not added.
        deviceNotifies(Arrays.copyOf(pingReply(MAC2, 2), 19));
        assertEquals(1, mesh.API_get_list().size());
        assertNull(mesh.getDeviceBean(bytes(1, 0, 0)));
        assertNull(mesh.getDeviceBeanByType((byte) 3, V));
        // A MAC string with a space and no colons matches nothing.
        assertNull(mesh.getDeviceByMac("F0AC D7112233"));
    }
}
