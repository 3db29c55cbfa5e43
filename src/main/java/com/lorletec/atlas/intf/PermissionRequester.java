package com.lorletec.atlas.intf;

import android.content.Context;

import java.util.List;

/**
 * Asks for runtime permissions and reports the outcome to a listener.
 */
public interface PermissionRequester {

    void init(Context context);

    void requestPermissions(String... permissions);

    void requestPermissions(List<String> permissions);

    void setPermissionTranslator(PermissionTranslator translator);

    void setPermissionRequesterListener(PermissionRequesterListener listener);

    /**
     * Maps the app's permission names to the platform's.
     */
    interface PermissionTranslator {
    }

    interface PermissionRequesterListener {
        void onGranted(List<String> permissions);

        void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied);
    }
}
