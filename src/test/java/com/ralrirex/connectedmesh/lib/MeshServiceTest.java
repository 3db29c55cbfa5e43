/*
 * Checks the service life cycle. Creating and binding give back the service singleton, broadcast
 * MESH_SERVICE_CREATE and open a GATT server with the ffd0 service. Destroying closes that server
 * and broadcasts MESH_SERVICE_DESTROY.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MeshServiceTest {

    @Test
    public void startBindAndStop() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        ServiceController<MeshService> controller = Robolectric.buildService(MeshService.class).create();

        MeshService mesh = ((MeshService.LocalBinder) controller.get().onBind(new Intent())).getMesh();
        // The binder hands back the service object itself.
        assertSame(controller.get(), mesh);
        assertSame(mesh, MeshService.getInstance());
        assertEquals("3.0.19", MeshService.API_get_ver());
        // Robolectric records broadcasts sent by the application; the latest one is checked after
        // create and again after destroy.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(MeshService.MESH_SERVICE_CREATE, broadcasts.get(broadcasts.size() - 1).getAction());

        // The GATT server field is private, so it is read by reflection through its name.
        BluetoothGattServer server = ReflectionHelpers.getField(mesh, "gattServer");
        BluetoothGattService service = server.getService(UUID.fromString("0000ffd0-0000-1000-8000-00805f9b34fb"));
        assertNotNull(service.getCharacteristic(UUID.fromString("0000ffd1-0000-1000-8000-00805f9b34fb")));
        // 0x2902 is the Client Characteristic Configuration descriptor, through which a client
        // turns on notifications for ffd2.
        assertNotNull(service.getCharacteristic(UUID.fromString("0000ffd2-0000-1000-8000-00805f9b34fb"))
                .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")));

        controller.destroy();
        assertTrue(shadowOf(server).isClosed());
        assertEquals(MeshService.MESH_SERVICE_DESTROY, broadcasts.get(broadcasts.size() - 1).getAction());
    }
}
