/*
 * Checks where PlLog and the service write their logs: the level-filtered file log under
 * ralrirex/log/connected, logcat, per-device log files and the optional test log. logs() gathers
 * the name and contents of every file in one subfolder, and the tests compare that text after each
 * step. set_filelog_level, logLocal and test_logging are static switches that change what later
 * calls write.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.ralrirex.connectedmesh.lib.util.PlLog;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/** P23: the library's log files under ralrirex/log and its logcat output. */
public class LogJobsTest extends MeshTestBase {

    /** The names and contents of all files in ralrirex/log/dir. */
    static String logs(String dir) throws Exception {
        // listFiles gives null when the folder does not exist yet, and the check below then leaves
        // the result empty.
        File[] files = new File(Environment.getExternalStorageDirectory(), "ralrirex/log/" + dir).listFiles();
        StringBuilder sb = new StringBuilder();
        if (files != null) {
            for (File f : files) sb.append(f.getName()).append('\n').append(new String(Files.readAllBytes(f.toPath())));
        }
        return sb.toString();
    }

    @Test
    public void plLogWritesTheFileLogAndLogcatByLevel() throws Exception {
        PlLog.d("T", "d1");
        String file = logs("connected");
        // The file name begins with pl_, and besides d1 the file holds the service's own init
        // line.
        assertTrue(file, file.startsWith("pl_") && file.contains("] T d1\n") && file.contains("] MeshJoinMethod init"));
        assertEquals("d1", ShadowLog.getLogsForTag("PlLog_d T").get(0).msg);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("T d1\n"))); // log4j's logcat appender

        // At level 1 the debug line is dropped and the warning kept; at level 3 even the error is
        // dropped, as the checks below show.
        MeshService.set_filelog_level(1);
        PlLog.d("T", "d2");
        PlLog.w("T", "w2");
        MeshService.set_filelog_level(3);
        PlLog.e("T", "e3");
        file = logs("connected");
        assertTrue(file.contains("] T w2\n"));
        assertFalse(file.contains("d2") || file.contains("e3"));

        // With logLocal off, the message goes to the app's onPlLogData callback as "tag, message".
        PlLog.logLocal = false;
        PlLog.e("T", "e4");
        assertEquals("T, e4", firstArgs("onPlLogData").get(0));
    }

    @Test
    public void deviceConnectionAndTestLogsWriteTheirFiles() throws Exception {
        joinAsCentral();
        assertTrue(logs("connection").contains("#Central Welcome"));

        byte[] text = "hello".getBytes();
        byte[] head = concat(bytes(0x03, 1, 0, 0, 0, 0x12, 0x29), macBytes(DEVICE_MAC));
        deviceNotifies(concat(head, bytes(1, 8, 0, 0, 0, text.length, 0), text));
        deviceNotifies(concat(head, bytes(2, 8, 0, 0, 0, text.length, 0), text));
        // The length field says 6 but only 5 bytes follow, so this record is not written.
        deviceNotifies(concat(head, bytes(1, 8, 0, 0, 0, text.length + 1, 0), text)); // length mismatch: dropped
        String file = logs("devices");
        assertTrue(file, file.contains("F0ACD7112233.log\n") && file.contains("   hello\n") && file.contains("   68656C6C6F\n"));
        // One file with two lines after its name: the two accepted records give the text line and
        // the hex line, and the dropped record adds none.
        assertEquals(2, file.split("\n").length - 1);

        mesh.pingAll();
        // While test_logging is off, pingAll writes nothing to the test folder.
        assertEquals("", logs("test"));
        MeshService.test_logging = true;
        mesh.pingAll();
        assertTrue(logs("test").contains("   #  #   pingAll"));
    }
}
