/*
 * Static logger with debug, warn and error levels, ranked 0, 1 and 2. Each message can go to up to
 * three places: the MeshService callback when logLocal is false, logcat when Util's logcat level
 * is at or below the message's rank, and a log4j rolling file when the file level is at or below
 * it. The file is set up lazily on the first message that reaches it. noLogger turns off only the
 * file.
 */
package com.ralrirex.connectedmesh.lib.util;

import android.os.Environment;
import android.util.Log;

import com.ralrirex.connectedmesh.lib.MeshService;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PlLog
{
    /**
     * Set after the first configure. Later calls reuse the file chosen at that time.
     */
    static private boolean initialized = false;
    final private static Logger logger = Logger.getRootLogger();
    static public boolean logLocal = true;

    private PlLog()
    {
    }

    /**
     * The name is fixed at first setup, so a long-running process keeps writing to the file named
     * for the hour it started logging.
     */
    private static String getLogFn() {
        Date date = Calendar.getInstance().getTime();
        DateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH");
        return "pl_"+formatter.format(date) + ".log";
    }

    private static void initConfig() {
        if( initialized == false ) {
            LogConfigurator log4j = new LogConfigurator();

            // A folder under the external storage root, created if it is missing. The result of
            // mkdirs is not checked.
            String logPath = Environment.getExternalStorageDirectory() + File.separator + "ralrirex" + File.separator + "log" + File.separator + "connected";
            File logDir = new File( logPath );
            if( logDir.exists() == false ){
                logDir.mkdirs();
            }


            log4j.setFileName(logPath + File.separator + getLogFn());

            log4j.setRootLevel(Level.DEBUG);

            log4j.setUseFileAppender(true);

            log4j.setFilePattern("[%d] %m%n");

            log4j.setImmediateFlush(true);
            log4j.setInternalDebugging(false);
            // Together with the 1 MB size limit below, the file rolls over at 1 MB and keeps up to
            // 20 backups.
            log4j.setMaxBackupSize( 20 );

            log4j.setMaxFileSize( 1024 * 1024 );

            log4j.setUseLogCatAppender(true);
            log4j.setLogCatPattern("%m%n");

            log4j.configure();

            initialized = true;
        }
    }

    /**
     * Debug has rank 0, so it reaches logcat or the file only when that level is 0 or lower.
     */
    public static void d(String tag, String msg){
        if( logLocal == false ) {
            if(MeshService.getInstance().mCallback != null )
                MeshService.getInstance().mCallback.onPlLogData( tag + ", "+ msg );
        }
        // debug output goes to logcat at warn priority
        if (Util.get_logcat_level()<=0)
            Log.w("PlLog_d "+tag, msg);
        // By this point the callback and logcat have already been handled; noLogger stops only the
        // file write.
        if (Util.noLogger == true) return;
        if (Util.get_filelog_level()>0) return;
        initConfig();
        logger.debug(tag + " " + msg);
    }    

    /**
     * Warn has rank 1: logcat at level 1 or lower, the file at file level 1 or lower.
     */
    public static void w(String tag, String msg){
        if( logLocal == false ) {
            if (MeshService.getInstance().mCallback != null)
                MeshService.getInstance().mCallback.onPlLogData( tag + ", "+msg );
        }

        if ( Util.get_logcat_level() <= 1)
            Log.w("PlLog_w "+tag, msg);
        if ( Util.noLogger == true ) return;
        if ( Util.get_filelog_level() > 1 ) return;
        initConfig();
        logger.warn(tag + " " + msg);
    }

    public static void e(String tag, String msg){
        if( logLocal == false ) {
            if (MeshService.getInstance().mCallback != null)
                MeshService.getInstance().mCallback.onPlLogData( tag + ", "+msg );
        }
        // Errors reach logcat and the file at level 2 or lower.
        if (Util.get_logcat_level()<=2)
            Log.e("PlLog_e "+tag, msg);
        if (Util.noLogger == true) return;
        if (Util.get_filelog_level()>2) return;
        initConfig();
        logger.error(tag + " " + msg);
    }
}
