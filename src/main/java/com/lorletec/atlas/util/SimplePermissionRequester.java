/*
 * Requests Android permissions through PermissionUtils, reporting ones already granted without
 * prompting and merging them with those granted later in the callback. alreadyGrantedPermissions
 * is shared between a request and its callbacks; a new request clears it, so a callback arriving
 * after a later request reports that later request's list.
 */
package com.lorletec.atlas.util;

import android.content.Context;

import com.blankj.utilcode.util.PermissionUtils;
import com.lorletec.atlas.intf.PermissionRequester;

import java.util.ArrayList;
import java.util.List;

public class SimplePermissionRequester implements PermissionRequester, PermissionUtils.FullCallback {

    public static final String TAG = "SimplePermissionRequester";

    private PermissionTranslator translator;
    private PermissionRequesterListener listener;

    private final List<String> alreadyGrantedPermissions = new ArrayList<>();


    @Override
    public void init(Context context) {

    }

    @Override
    public void requestPermissions(String... permissions) {
        // List.of rejects a null array or null elements by throwing NullPointerException.
        requestPermissions(List.of(permissions));
    }

    @Override
    public void requestPermissions(List<String> permissions) {
        // Only this request's granted permissions are reported.
        alreadyGrantedPermissions.clear();
        List<String> permissionsToRequest = new ArrayList<>();
        for (String permission: permissions) {
            if (PermissionUtils.isGranted(permission)) {
                alreadyGrantedPermissions.add(permission);
            }else {
                permissionsToRequest.add(permission);
            }
        }

        // When nothing needs asking, no prompt is shown and the listener gets the already-granted
        // list directly; with no listener the request just ends.
        if (permissionsToRequest.size() == 0) {
            // all requested permissions have already been granted.
            if (listener != null) {
                listener.onGranted(alreadyGrantedPermissions);
            }
            return;
        }

        // This object receives the result via onGranted or onDenied.
        PermissionUtils.permission(permissionsToRequest.toArray(new String[0]))
                .callback(this)
                .request();
    }

    @Override
    public void setPermissionTranslator(PermissionTranslator translator) {
        this.translator = translator;
    }

    @Override
    public void setPermissionRequesterListener(PermissionRequesterListener listener) {
        this.listener = listener;
    }

    @Override
    public void onGranted(List<String> permissionsGranted) {
        if (listener != null) {
            // Merges permissions held before the prompt with those just granted, e.g. [A] held
            // plus [B] granted reports [A, B].
            List<String> grantedPermissions = new ArrayList<>();
            grantedPermissions.addAll(alreadyGrantedPermissions);
            grantedPermissions.addAll(permissionsGranted);
            listener.onGranted(grantedPermissions);
        }
    }

    @Override
    public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
        if (listener != null) {
            // Denials are passed on as is; already-granted permissions are not reported here.
            listener.onDenied(permissionsDeniedForever, permissionsDenied);
        }
    }
}
