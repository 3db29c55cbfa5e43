/*
 * Stand-in for utilcodex's PermissionUtils. The served com.blankj:utilcodex is an AAR whose request
 * opens an activity of its own and needs androidx AARs that Maven can't put on a class path. This one
 * asks the Android host whether each permission is granted and answers the callback with the granted
 * list, then with the denied list when one is left.
 */
package com.blankj.utilcode.util;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public final class PermissionUtils {

    public interface FullCallback {
        void onGranted(List<String> permissionsGranted);

        void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied);
    }

    private final String[] permissions;
    private FullCallback callback;

    private PermissionUtils(String... permissions) {
        this.permissions = permissions;
    }

    public static PermissionUtils permission(String... permissions) {
        return new PermissionUtils(permissions);
    }

    public static boolean isGranted(String... permissions) {
        Context context = ActivityThread.currentApplication();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public PermissionUtils callback(FullCallback callback) {
        this.callback = callback;
        return this;
    }

    public void request() {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            (isGranted(permission) ? granted : denied).add(permission);
        }
        if (callback == null) {
            return;
        }
        callback.onGranted(granted);
        if (!denied.isEmpty()) {
            callback.onDenied(new ArrayList<>(), denied);
        }
    }
}
