/*
 * Drives the service's BLE scans and its reactions to adapter and location broadcasts under
 * Robolectric. A scan API call is followed by idle so the scanner's callback is registered.
 * Made-up advertisements are then fed in through scanResult, and each scan type's callback calls
 * are flattened into strings and compared whole. scans counts the callbacks held by the shadow
 * scanner, which is how a test sees whether a scan is running. Adapter state changes are sent as
 * system broadcasts, and the tests check that the scan stops, that the device list and GATT server
 * are reset, and that the service opens a new server when the adapter is back on.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.ralrirex.connectedmesh.lib.util.DeviceBean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** M2 adapter state and M3 scans: what the radio is asked to do and what each scan type reports. */
public class ScanJobsTest extends MeshTestBase {
    static final String OTHER_MAC = "11:22:33:44:55:66";
    static final String HOMEID_TEXT = "1144201745"; // 44 33 22 11, read little-endian

    /** Mesh manufacturer data of another kind: company ff ff, c0 ff, the command, its payload. */
    static byte[] adv(int cmd, byte[]... payload) {
        // Advertisements in this form must not pass the mesh-data filters of most scan types, so
        // they test that each type picks only its own command.
        return adStructure(0xff, concat(bytes(0xff, 0xff, 0xc0, 0xff, cmd), concat(payload)));
    }

    int scans() {
        // Gives 1 while a scan runs and 0 after it stops, because stopping removes the callback
        // from the shadow scanner.
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size();
    }

    /** Each call as "name arg arg ...", for comparing whole reports at once. */
    List<String> reports(String name) {
        List<String> out = new ArrayList<>();
        for (Object[] args : calls(name)) {
            StringBuilder sb = new StringBuilder();
            for (Object a : args) {
                // Byte arrays print as their signed values, so aa bb appears as [-86, -69], and
                // devices print as their address. This lets a whole report sit in one string.
                sb.append(a instanceof byte[] ? Arrays.toString((byte[]) a)
                        : a instanceof BluetoothDevice ? ((BluetoothDevice) a).getAddress() : String.valueOf(a)).append(' ');
            }
            out.add(sb.toString().trim());
        }
        return out;
    }

    @Test
    public void scanHomeidReportsHomeidNameAndMac() {
        mesh.API_scan_homeid(true);
        idle();
        assertEquals(1, scans());
        assertArrayEquals(new Object[]{1, 1}, last("onScanStatusChanged"));

        // The first result carries mesh data and the name m_Kitchen, reported as Kitchen with the
        // MAC without colons. The second carries format-1 homeid data and no name, which gives an
        // empty name and null. The third has only a name and reports nothing.
        scanResult(DEVICE_MAC, concat(meshAdv(2, HOMEID, DEVICE_MAC, bytes(0, 0)),
                adStructure(0x09, "m_Kitchen".getBytes())), -50);
        scanResult(OTHER_MAC, adStructure(0xff, concat(bytes(0xff, 0xff, 0xc0, 0xff, 1), HOMEID)), -50);
        scanResult(OTHER_MAC, adStructure(0x09, "m_Lamp".getBytes()), -50);
        assertEquals(Arrays.asList(HOMEID_TEXT + " Kitchen F0ACD7112233", HOMEID_TEXT + "  null"),
                reports("onHomeidFound"));

        mesh.API_scan_homeid(false);
        idle();
        // Stopping removes the scanner callback and reports status 0, 0.
        assertEquals(0, scans());
        assertArrayEquals(new Object[]{0, 0}, last("onScanStatusChanged"));
    }

    @Test
    public void typeChangeKeepsTheScanAndASilentScanIsRestarted() {
        mesh.API_scan_homeid(true);
        idle();
        // Asking for a second scan type while one runs keeps one scanner callback and only reports
        // the new status 2, 3.
        mesh.API_scan_discoverable_dev(true);
        assertArrayEquals(new Object[]{2, 3}, last("onScanStatusChanged"));
        // With no result heard, the scan still runs at 1999 ms.
        idleFor(1999);
        assertEquals(1, scans());
        idleFor(1);
        assertEquals(0, scans()); // nothing heard for 2 s: stopped, started again 500 ms later
        idleFor(500);
        assertEquals(1, scans());
        // A result that no report matches still counts as something heard by the scanner.
        scanResult(OTHER_MAC, adStructure(0x09, "x".getBytes()), -50);
        idleFor(5000);
        assertEquals(1, scans());
        // The silent stop and restart send no onScanStatusChanged of their own, so only the two
        // calls made by the API calls are listed.
        assertEquals(Arrays.asList("1 1", "2 3"), reports("onScanStatusChanged"));
    }

    @Test
    public void connectableScanMatchesTheMeshHomeid() {
        // The connectable scan is checked against this homeid. The result with another homeid, 9 9
        // 9 9, is dropped.
        assertTrue(mesh.API_set_mesh_info(HOMEID, PWD, (byte) 0));
        mesh.API_scan_connectable_dev(true);
        idle();
        scanResult(DEVICE_MAC, meshAdv(2, HOMEID, DEVICE_MAC, bytes(0, 0)), -50);
        // Data with c1 ff and command 0x82 followed by the homeid is also reported as connectable.
        scanResult(OTHER_MAC, adStructure(0xff, concat(bytes(0xff, 0xff, 0xc1, 0xff, 0x82), HOMEID)), -55);
        scanResult("F0:AC:D7:00:00:01", meshAdv(2, bytes(9, 9, 9, 9), "F0:AC:D7:00:00:01", bytes(0, 0)), -50);
        // With scan_mac_check set, a matching mesh result from OTHER_MAC is no longer reported.
        MeshService.scan_mac_check = true;
        scanResult(OTHER_MAC, meshAdv(2, HOMEID, OTHER_MAC, bytes(0, 0)), -60);
        assertEquals(Arrays.asList(DEVICE_MAC + " -50", OTHER_MAC + " -55"), reports("onConnectableDeviceFound"));
    }

    @Test
    public void discoverableScanReportsProductVersionAppearanceAndExtras() {
        mesh.API_scan_discoverable_dev(true);
        idle();
        // Command 0x09 carries the version 3, then the four bytes 34 12 78 56 read low byte first
        // as 0x56781234, then extras aa bb. The 0x19 structure gives the appearance 0x03c1.
        scanResult(DEVICE_MAC, concat(adv(0x09, bytes(3, 0x34, 0x12, 0x78, 0x56, 0xaa, 0xbb)),
                adStructure(0x19, bytes(0xc1, 0x03))), -50);
        // no appearance advertised: looked up by company 05b9, product 1112
        scanResult(OTHER_MAC, adv(0x09, bytes(1, 0xb9, 0x05, 0x12, 0x11)), -70);
        // A mesh advertisement is not a discoverable device and adds no report.
        scanResult(OTHER_MAC, meshAdv(2, HOMEID, OTHER_MAC, bytes(0, 0)), -50);
        assertEquals(Arrays.asList(DEVICE_MAC + " -50 " + 0x56781234 + " 3 " + 0x03c1 + " [-86, -69]",
                OTHER_MAC + " -70 " + 0x111205b9 + " 1 " + 0x07c0 + " null"), reports("onDiscoverableDeviceFound"));
    }

    @Test
    public void nearbyScanReportsKindsAboveTheRssiLimit() {
        // With a limit of -60, the mesh result at -60 is reported and the one at -61 is not. The
        // kind-1 result at -90 is still reported, with company 0x05b9 and product 0x1234.
        mesh.API_scan_nearby_dev(true, -60);
        idle();
        scanResult(DEVICE_MAC, adv(0x09, bytes(1, 0xb9, 0x05, 0x34, 0x12)), -90);
        scanResult(OTHER_MAC, meshAdv(2, bytes(9, 9, 9, 9), OTHER_MAC, bytes(0, 0)), -60);
        // Data starting 8d f1 is reported as kind 2, while 8e f1 is not reported.
        scanResult("00:95:69:00:00:02", adStructure(0xff, bytes(0x8d, 0xf1, 1, 2)), -50);
        scanResult("00:95:69:00:00:03", meshAdv(2, HOMEID, "00:95:69:00:00:03", bytes(0, 0)), -61);
        scanResult("00:95:69:00:00:04", adStructure(0xff, bytes(0x8e, 0xf1, 1, 2)), -50);
        assertEquals(Arrays.asList(DEVICE_MAC + " -90 1 " + 0x05b9 + " " + 0x1234, OTHER_MAC + " -60 0 0 0",
                "00:95:69:00:00:02 -50 2 0 0"), reports("onNearByDeviceFound"));
    }

    @Test
    public void homeidDeviceScanReportsOwnMeshAndKeepsRssi() {
        assertTrue(mesh.API_set_mesh_info(HOMEID, PWD, (byte) 0));
        DeviceBean known = new DeviceBean();
        known.btAddrStr = DEVICE_MAC;
        // A device already in the list gets its rssi updated from a matching result.
        mesh.API_get_list().add(known);
        mesh.API_scan_homeid_dev(true);
        idle();
        scanResult(DEVICE_MAC, meshAdv(2, HOMEID, DEVICE_MAC, bytes(0, 0)), -42);
        // A result with another homeid is not reported.
        scanResult(OTHER_MAC, meshAdv(1, bytes(9, 9, 9, 9), OTHER_MAC, bytes()), -50);
        assertEquals(Arrays.asList(DEVICE_MAC + " -42"), reports("onHomeidDeviceFound"));
        assertEquals(-42, known.rssi);
    }

    @Test
    public void meshDeviceScanReportsHomeidMacFlagAndExtra() {
        mesh.scanMeshDevies(true);
        idle();
        // Extra bytes 34 12 aa give the flag 0x1234 (4660) and the extras [-86]. The second
        // result, 1 0, gives flag 1 and no extras.
        scanResult(DEVICE_MAC, meshAdv(2, HOMEID, DEVICE_MAC, bytes(0x34, 0x12, 0xaa)), -50);
        scanResult(DEVICE_MAC, meshAdv(2, HOMEID, DEVICE_MAC, bytes(1, 0)), -51);
        // format 1: the MAC is the advertiser's, the flag 1
        scanResult(OTHER_MAC, adStructure(0xff, concat(bytes(0xff, 0xff, 0xc0, 0xff, 1), HOMEID, bytes(0xaa, 0xbb))), -52);
        assertEquals(Arrays.asList(DEVICE_MAC + " -50 " + HOMEID_TEXT + " F0ACD7112233 4660 [-86]",
                DEVICE_MAC + " -51 " + HOMEID_TEXT + " F0ACD7112233 1 null",
                OTHER_MAC + " -52 " + HOMEID_TEXT + " 112233445566 1 [-86, -69]"), reports("onMeshDeviceFound"));
    }

    @Test
    public void shareScanReceivesAHomeidAndStops() {
        mesh.scanShareHomeIdResult(true, true);
        idle();
        scanResult(OTHER_MAC, meshAdv(2, HOMEID, OTHER_MAC, bytes(0, 0)), -50);
        // The plain mesh result is ignored. Command 0x0c after f0 fa carries the homeid and the
        // password, reported together as one hex string.
        scanResult(DEVICE_MAC, adv(0x0c, bytes(0xf0, 0xfa), HOMEID, PWD, bytes(1)), -50);
        assertEquals(Arrays.asList("1122334401020304"), reports("onHomeidShareRecv"));
        // After a homeid is received, the scan ends by itself and reports status 0, 0.
        idle();
        assertEquals(0, scans());
        assertArrayEquals(new Object[]{0, 0}, last("onScanStatusChanged"));
    }

    void adapterState(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // Idles so that the registered receivers handle the broadcast before the test checks
        // anything.
        idle();
    }

    @Test
    public void adapterTurningOffStopsTheScanOffClearsTheListOnRestarts() {
        mesh.API_get_list().add(new DeviceBean());
        mesh.API_scan_homeid(true);
        idle();
        // TURNING_OFF already stops the scan but keeps the device list. OFF then empties the list
        // and reports no connection.
        adapterState(BluetoothAdapter.STATE_TURNING_OFF);
        assertEquals(0, scans());
        assertArrayEquals(new Object[]{0, 0}, last("onScanStatusChanged"));
        assertEquals(1, mesh.API_get_list().size());
        adapterState(BluetoothAdapter.STATE_OFF);
        assertEquals(0, mesh.API_get_list().size());
        assertFalse(mesh.API_get_connection_status());
        BluetoothGattServer old = gattServer();
        // Turning the adapter on closes the old GATT server and opens a new one in its place.
        adapterState(BluetoothAdapter.STATE_ON); // the service sets itself up again, in place of the old server
        assertTrue(shadowOf(old).isClosed());
        assertFalse(shadowOf(gattServer()).isClosed());
        mesh.API_scan_homeid(true);
        idle();
        assertEquals(1, scans());
        adapterState(BluetoothAdapter.STATE_OFF); // heard once
        // Each of the four state changes is passed on exactly once, in order.
        assertEquals(Arrays.asList((Object) BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF,
                BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_OFF), firstArgs("onBluetoothAdapterChanged"));
    }

    @Test
    public void locationModeChangeChecksTheModeOncePer300ms() {
        // LOCATION_MODE is set to 3, so every check logs "gps 3" under the MeshService tag.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, 3);
        for (int i = 0; i < 3; i++) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(LocationManager.MODE_CHANGED_ACTION));
            // The broadcasts arrive at 0, 100 and 300 ms of looper time, and the loop ends at 500
            // ms.
            idleFor(i == 0 ? 100 : 200);
        }
        long checks = ShadowLog.getLogsForTag("PlLog_d MeshService").stream().filter(l -> l.msg.equals("gps 3")).count();
        // Three broadcasts give only two checks.
        assertEquals(2, checks);
    }
}
