/*
 * Stand-in for the crash SDK's class b (not served): d_3 tells whether the native logger is loaded.
 */
package com.uc.crashsdk;

public class b {
    public static boolean d_3;
}
