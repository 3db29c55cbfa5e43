/*
 * Stand-in for the crash SDK's JNIBridge (not served). The SDK's native logger is not available here,
 * so nativeLog writes through android.util.Log at the given priority.
 */
package com.uc.crashsdk;

import android.util.Log;

public class JNIBridge {
    public static void nativeLog(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
