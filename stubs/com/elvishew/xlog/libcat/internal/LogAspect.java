/*
 * Stand-in for xlog-libcat's LogAspect. The served xlog-libcat 1.0.0 is an AAR whose LogAspect has no
 * aspectOf() (AspectJ adds it when it weaves), so it cannot serve the woven calls of this project. Each
 * method makes the android.util.Log call its name describes with the join point's arguments.
 */
package com.elvishew.xlog.libcat.internal;

import android.util.Log;

import org.aspectj.lang.JoinPoint;

public class LogAspect {
    private static final LogAspect INSTANCE = new LogAspect();

    public static LogAspect aspectOf() {
        return INSTANCE;
    }

    public int cat_Log_D_SS(JoinPoint point) {
        Object[] args = point.getArgs();
        return Log.d((String) args[0], (String) args[1]);
    }

    public int cat_Log_I_SS(JoinPoint point) {
        Object[] args = point.getArgs();
        return Log.i((String) args[0], (String) args[1]);
    }

    public int cat_Log_W_SS(JoinPoint point) {
        Object[] args = point.getArgs();
        return Log.w((String) args[0], (String) args[1]);
    }

    public int cat_Log_E_SS(JoinPoint point) {
        Object[] args = point.getArgs();
        return Log.e((String) args[0], (String) args[1]);
    }

    public int cat_Log_E_SST(JoinPoint point) {
        Object[] args = point.getArgs();
        return Log.e((String) args[0], (String) args[1], (Throwable) args[2]);
    }
}
