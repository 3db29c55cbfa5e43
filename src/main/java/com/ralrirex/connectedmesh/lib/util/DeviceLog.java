package com.ralrirex.connectedmesh.lib.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DeviceLog {
    private final static String TAG = "Util";

    private static String logDir = "";

    /**
     * One file per device per calendar day, named by the date in the default locale, so writes
     * after midnight go to a new file.
     */
    private static String getLogFileName(String deviceId) {
        Date now = Calendar.getInstance().getTime();
        DateFormat format = new SimpleDateFormat("yyyy_MM_dd_");
        return format.format(now) + deviceId + ".log";
    }

    public static void init()
    {
        if (Util.noLogger) return;

        // Creates the parent directories as well. writeLog builds its paths from this directory.
        logDir = Environment.getExternalStorageDirectory() + File.separator + "ralrirex" + File.separator + "log" + File.separator + "devices";
        File file = new File(logDir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Opens the file in append mode and closes it on every call, also when a write fails, so
     * earlier lines are kept. The "time:" label is followed by the address in octal, so address 8
     * is written as "time:10".
     */
    public static void writeLog(int address, String deviceid, String str) {
        Log.d(TAG, "log to " + logDir + File.separator + getLogFileName(deviceid) + ", data " + str);
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(logDir + File.separator + getLogFileName(deviceid), true))) {
            bw.write("time:" + Integer.toOctalString(address) + "   " + str);
            bw.newLine();
            bw.flush();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    private static String refFormatNowDate() {
        Date nowTime = new Date(System.currentTimeMillis());
        // The English locale keeps digits independent of the device locale. Milliseconds follow a
        // colon, as in "12:30:05:042".
        SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.ENGLISH);
        return sdFormatter.format(nowTime);
    }
}
