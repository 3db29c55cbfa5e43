/*
 * Checks how PerformanceRecorder.record turns one text line, a duration and an end time into a
 * PerformanceData and hands it to the listener. In the first test the recorder also writes the
 * result to its output stream and logs it. Each test keeps the last result in received through a
 * lambda listener, and Robolectric's ShadowLog collects what is logged under the
 * PerformanceAnalyze tag.
 */
package com.efs.sdk.pa.perf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.efs.sdk.pa.PerformanceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PerformanceRecorderTest {

    private PerformanceData received;

    @Test
    public void lineIsParsedLoggedWrittenAndHandedOn() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PerformanceRecorder recorder = new PerformanceRecorder();
        recorder.logEnabled = true;
        recorder.outputPath = "perf.log";
        recorder.outputStream = new BufferedOutputStream(bytes);
        recorder.listener = data -> received = data;

        // The text after the "a: " prefix becomes contentInfo, the part in parentheses becomes
        // innerInfo and the text after the closing brace becomes noteInfo.
        recorder.record("a: b(c){d}e", 5, 10);
        // The BufferedOutputStream can hold the line back, so it is flushed before the bytes are
        // compared.
        recorder.outputStream.flush();

        assertEquals("b(c){d}e", received.contentInfo);
        assertEquals("c", received.innerInfo);
        assertEquals("e", received.noteInfo);
        assertEquals(5, received.duration);
        assertEquals(10, received.endTime);
        assertEquals(received + "\n", bytes.toString());
        assertEquals(received.toString(), ShadowLog.getLogsForTag("PerformanceAnalyze").get(0).msg);
    }

    @Test
    public void bracesGiveInnerInfoAndNullLineIsDropped() {
        PerformanceRecorder recorder = new PerformanceRecorder();
        recorder.listener = data -> received = data;

        // A null line produces no result, so received stays null.
        recorder.record(null, 1, 2);
        assertNull(received);

        // Without parentheses, the braced text becomes the inner info, and here the note comes
        // back empty.
        recorder.record("x: {inner}note null", 1, 2);
        assertEquals("inner", received.innerInfo);
        assertEquals("", received.noteInfo);
        // logEnabled is left unset, so nothing is logged.
        assertEquals(0, ShadowLog.getLogsForTag("PerformanceAnalyze").size());
    }
}
