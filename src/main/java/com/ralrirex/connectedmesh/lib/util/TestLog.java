/*
 * Appends timestamped lines to files under external storage, one file per day and per function
 * name, but only while MeshService test_logging is on. init must run first to set and create the
 * folder used to build each file path.
 */
package com.ralrirex.connectedmesh.lib.util;

import android.os.Environment;
import android.util.Log;

import com.ralrirex.connectedmesh.lib.MeshService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TestLog {

    private static final String TAG = "Util";
    private static String logDir = "";
    public static void init(){

        logDir =  Environment.getExternalStorageDirectory() + File.separator + "ralrirex" + File.separator + "log"+ File.separator + "test";
        File mDir = new File( logDir );
        if( mDir.exists() == false ){
            mDir.mkdirs();
        }
    }

    /**
     * One file per day and function. For example, func "scan" gives a name that ends in _scan.log.
     */
    private static String getLogFn(String func) {
        Date date = Calendar.getInstance().getTime();
        DateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_");
        return formatter.format(date) + func + ".log";
    }

    public static void writeData( String func, String data) {
        if( MeshService.getInstance().test_logging == false ) return;
        String prefix = "@";
        if( MeshService.getInstance().test_logging == true ) prefix = "";
        Log.d( TAG,  prefix + "log to " + logDir  + File.separator + getLogFn(func)+", data "  + data);
        //true = append file
        try (FileWriter fileWritter =
                new FileWriter(logDir + File.separator + getLogFn(func),true);
             BufferedWriter bufferWritter = new BufferedWriter(fileWritter)) {
            // Each call opens the file for appending, writes one line, then closes it. An
            // IOException is only printed, and that line is lost.
            bufferWritter.write( refFormatNowDate() + "   " + data);
            bufferWritter.newLine();
            bufferWritter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Millisecond timestamp in a fixed English locale, so the output format does not change with
     * the device locale.
     */
    public static String refFormatNowDate() {
        Date nowTime = new Date(System.currentTimeMillis());
        SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.ENGLISH);
        return sdFormatter.format(nowTime);
    }    
}
