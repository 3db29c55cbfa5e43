package com.ralrirex.connectedmesh.lib.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Log of connection events (joined, welcome, exited, mesh size), one file per day under
 * ralrirex/log/connection, opened and closed on every write.
 */
public final class UtilLog {

    private static final String TAG = "Util";

    private static String getLogFn() {
        Date date = Calendar.getInstance().getTime();
        DateFormat formatter = new SimpleDateFormat("yyyy_MM_dd");
        return formatter.format(date) + ".log";
    }

    /**
     * Appends one line; the callers put refFormatNowDate() in front. Writes nothing when
     * Util.noLogger is set.
     */
    public static void writeData(String data) {
        if (Util.noLogger) return;
        String logDir = Environment.getExternalStorageDirectory() + File.separator + "ralrirex" + File.separator + "log" + File.separator + "connection";
        File mDir = new File(logDir);
        if (!mDir.exists()) {
            mDir.mkdirs();
        }
        Log.d(TAG, "log to " + logDir + File.separator + getLogFn() + ", data " + data);
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(logDir + File.separator + getLogFn(), true));
            bw.write(data);
            bw.newLine();
            bw.flush();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The timestamp TestLog puts in front of its lines. */
    public static String refFormatNowDate() {
        return TestLog.refFormatNowDate();
    }
}
