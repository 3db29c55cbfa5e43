/*
 * Starts MeshService under Robolectric as an app would and prints what happens. Bluetooth is
 * switched on, then the service is created and bound. A proxy callback prints every callback with
 * its arguments. A short home id scan runs on the main looper before the service is destroyed.
 * Nothing is asserted; the output is for reading.
 */
package com.ralrirex.connectedmesh.lib;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Starts MeshService the way an app does, with Robolectric as the Android host:
 * mvn -q test -Dtest=MeshServiceExample
 */
@RunWith(RobolectricTestRunner.class)
public class MeshServiceExample {

    @Test
    public void start() {
        // The shadow adapter must report STATE_ON before the service is created.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);

        ServiceController<MeshService> controller = Robolectric.buildService(MeshService.class).create();
        MeshService mesh = ((MeshService.LocalBinder) controller.get().onBind(new Intent())).getMesh();
        // The dynamic proxy handles every callback method by printing its name and arguments and
        // returning null.
        mesh.API_register_mesh_callback((MeshCallback) Proxy.newProxyInstance(
                MeshCallback.class.getClassLoader(), new Class<?>[]{MeshCallback.class},
                (proxy, method, args) -> {
                    System.out.println("callback " + method.getName() + " " + Arrays.deepToString(args));
                    return null;
                }));

        System.out.println("MeshService " + MeshService.API_get_ver() + " running, connected to a mesh: "
                + mesh.API_get_connection_status());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BluetoothGattServer")) {
            System.out.println("GATT server " + item.msg);
        }
        mesh.API_scan_homeid(true);
        // Runs the tasks queued on the main looper so the scan starts before it is stopped.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        mesh.API_scan_homeid(false);
        controller.destroy();
    }
}
