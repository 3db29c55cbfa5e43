/*
 * Checks that SimplePermissionRequester reports permissions the app already holds to onGranted and
 * sends the missing ones through a request whose refusals reach onDenied. The listener built by
 * requester() only stores the lists it receives in granted and denied, and the tests read those
 * fields after requestPermissions returns. Robolectric's application shadow decides which
 * permissions count as held.
 */
package com.lorletec.atlas.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.lorletec.atlas.intf.PermissionRequester;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SimplePermissionRequesterTest {

    private List<String> granted;
    private List<String> denied;

    private SimplePermissionRequester requester() {
        SimplePermissionRequester requester = new SimplePermissionRequester();
        requester.setPermissionRequesterListener(new PermissionRequester.PermissionRequesterListener() {
            @Override
            public void onGranted(List<String> permissions) {
                granted = permissions;
            }

            @Override
            public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                // Only the plainly denied list is kept; the denied-forever list is not checked by
                // these tests.
                denied = permissionsDenied;
            }
        });
        return requester;
    }

    @Test
    public void grantedPermissionsAreReportedWithoutRequest() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.CAMERA);

        requester().requestPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.CAMERA);

        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.CAMERA), granted);
        // When every permission is already held, onDenied is never called.
        assertNull(denied);
    }

    @Test
    public void missingPermissionsGoThroughTheRequest() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);

        // ACCESS_FINE_LOCATION is not granted on the shadow, so the request refuses it, while
        // BLUETOOTH_SCAN still counts as granted.
        requester().requestPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);

        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN), granted);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), denied);
    }
}
