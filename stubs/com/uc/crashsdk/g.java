/*
 * Stand-in for the crash SDK's class g (not served): O() tells whether the SDK's debug log is on.
 */
package com.uc.crashsdk;

public class g {
    public static boolean debugLog;

    public static boolean O() {
        return debugLog;
    }
}
