/*
 * Checks log calls made through the crash SDK helpers, with Robolectric's ShadowLog capturing the
 * output. Two static flags control whether anything is logged. The tests set these flags, and
 * tearDown clears them again.
 */
package com.uc.crashsdk.a;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CrashSdkLogTest {

    @After
    public void tearDown() {
        // The flags are static, so each one is reset to keep a test from carrying its setting into
        // the next.
        com.uc.crashsdk.g.debugLog = false;
        com.uc.crashsdk.b.d_3 = false;
    }

    @Test
    public void logsThroughAspectOnlyWhenDebugLogIsOn() {
        // With both flags false, the test expects nothing logged under the "crashsdk" tag.
        a.a("silent");
        assertEquals(0, ShadowLog.getLogsForTag("crashsdk").size());

        com.uc.crashsdk.g.debugLog = true;
        RuntimeException error = new RuntimeException("boom");
        a.a("hello");
        a.a("tag", "failed", error);

        // Logs are read back per tag; the debug message goes to "crashsdk", the error to its own
        // tag with the exception attached.
        ShadowLog.LogItem debug = ShadowLog.getLogsForTag("crashsdk").get(0);
        assertEquals(Log.DEBUG, debug.type);
        assertEquals("hello", debug.msg);
        ShadowLog.LogItem failure = ShadowLog.getLogsForTag("tag").get(0);
        assertEquals(Log.ERROR, failure.type);
        assertEquals(error, failure.throwable);
    }

    @Test
    public void nativeBranchLogsWithoutDebugFlag() {
        // Only d_3 is set here, and the error is still expected while debugLog stays false.
        com.uc.crashsdk.b.d_3 = true;
        a.d("native", "error");

        ShadowLog.LogItem item = ShadowLog.getLogsForTag("native").get(0);
        assertEquals(Log.ERROR, item.type);
        assertEquals("error", item.msg);
    }

    @Test
    public void closureRunsItsWovenCall() {
        // The closure takes tag, message and a null third argument, and its result is expected to
        // be an Integer carrying the log call's return value.
        Object result = new a$AjcClosure3(new Object[]{"closure", "warned", null}).run(null);

        assertEquals(Integer.class, result.getClass());
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("closure").get(0);
        assertEquals(Log.WARN, item.type);
        assertEquals("warned", item.msg);
    }
}
