/*
 * Turns raw performance text lines into PerformanceData and sends each result to an optional error
 * log routed through LogAspect, an optional output stream, and always to the listener. The Log.e
 * join-point description is built once at class load and reused for every logged record; logError
 * performs the actual Log.e when the aspect closure proceeds.
 */
package com.efs.sdk.pa.perf;

import android.util.Log;

import com.efs.sdk.pa.PAMsgListener;
import com.efs.sdk.pa.PerformanceData;
import com.elvishew.xlog.libcat.internal.LogAspect;

import java.io.BufferedOutputStream;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

final class PerformanceRecorder implements PerformanceSink {

    private static JoinPoint.StaticPart logErrorStaticPart;

    boolean logEnabled;
    String outputPath;
    BufferedOutputStream outputStream;
    PAMsgListener listener;

    static {
        initStaticParts();
    }

    // Describes the Log.e(tag, msg) call that is routed through LogAspect
    private static void initStaticParts() {
        Factory factory = new Factory("SourceFile", PerformanceRecorder.class);
        logErrorStaticPart = factory.makeSJP("method-call",
                factory.makeMethodSig("9", "e", "android.util.Log", "java.lang.String:java.lang.String", "tag:msg", "",
                        "int"), 1021);
    }

    @Override
    public final void record(String line, long dur, long end) {
        // A null line or a parse failure yields null, in which case nothing is logged, written or
        // sent.
        PerformanceData data = parse(line, dur, end);
        if (data != null) {
            if (logEnabled) {
                String message = data.toString();
                // Join point arguments are the tag and message, matching the tag:msg parameter
                // names in the static signature.
                JoinPoint point = Factory.makeJP(logErrorStaticPart, this, null, "PerformanceAnalyze", message);
                LogAspect.aspectOf().cat_Log_E_SS(point);
            }
            // Writing assumes outputStream was opened alongside outputPath; write errors are
            // swallowed so the listener is still notified.
            if (outputPath != null) {
                try {
                    outputStream.write((data.toString() + "\n").getBytes());
                } catch (Exception ignore) {
                }
            }
            // listener is called without a null check, so it must be set before any record
            // arrives.
            listener.msg(data);
        }

    }

    private static PerformanceData parse(String str, long duration, long endTime) {
        if (str == null) {
            return null;
        }
        PerformanceData data = new PerformanceData();
        try {
            String innerInfo = "";
            String noteInfo = "";
            String contentInfo = "";
            int startIndex = -1;
            int endIndex = -1;
            // contentInfo takes everything after the first colon plus one character, e.g. "a:
            // b(c){d}e" gives "b(c){d}e".
            if (str.indexOf(":") != -1) {
                startIndex = str.indexOf(":");
                endIndex = startIndex + 2;
                contentInfo = endIndex < str.length() ? str.substring(endIndex, str.length()) : "";
            }
            // Parentheses take precedence over braces; for the same example innerInfo is "c", and
            // a closing mark before the opening one gives empty text.
            if (str.contains("(") && str.contains(")")) {
                startIndex = str.indexOf("(");
                endIndex = str.indexOf(")");
                if (startIndex != -1 && endIndex != -1) {
                    int innerStart = startIndex + 1;
                    innerInfo = innerStart < str.length() && endIndex > innerStart ? str.substring(innerStart, endIndex) : "";
                }
            } else if (str.contains("{") && str.contains("}")) {
                startIndex = str.indexOf("{");
                endIndex = str.indexOf("}");
                if (startIndex != -1 && endIndex != -1) {
                    int innerStart = startIndex + 1;
                    innerInfo = innerStart < str.length() && endIndex > innerStart ? str.substring(innerStart, endIndex) : "";
                }
            }
            // noteInfo is the text after the last closing brace, "e" in the example, but stays
            // empty when the line contains null anywhere.
            if (!str.contains("null") && str.contains("}")) {
                startIndex = str.lastIndexOf("}");
                if (startIndex != -1) {
                    endIndex = startIndex + 1;
                    noteInfo = endIndex < str.length() ? str.substring(endIndex, str.length()) : "";
                }
            }
            data.contentInfo = contentInfo;
            data.innerInfo = innerInfo;
            data.noteInfo = noteInfo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        data.duration = duration;
        data.endTime = endTime;
        return data;
    }

    static final int logError(PerformanceRecorder recorder, String tag, String msg, JoinPoint point) {
        return Log.e(tag, msg);
    }
}
