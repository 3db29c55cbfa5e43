/*
 * Routes the crash SDK's log messages to logcat through LogAspect advice methods. Each public
 * logger builds a JoinPoint from one of the static parts prepared once in the static initializer
 * and passes it to the advice method matching the level. The static *_aroundBody methods perform
 * the actual android.util.Log call and are what the a$AjcClosure classes invoke. The one-argument
 * loggers and the three a overloads log only when com.uc.crashsdk.g.O() is true. The two-argument
 * b, c and d skip that check and divert to JNIBridge.nativeLog whenever com.uc.crashsdk.b.d_3 is
 * set.
 */
package com.uc.crashsdk.a;

import android.util.Log;

import com.elvishew.xlog.libcat.internal.LogAspect;
import com.uc.crashsdk.JNIBridge;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public final class a {
    /**
     * One static join point descriptor per logging call site. All are assigned in ajc$preClinit
     * during class initialization, so they are set before any static logger here can run.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;
    private static JoinPoint.StaticPart ajc$tjp_5;
    private static JoinPoint.StaticPart ajc$tjp_6;
    private static JoinPoint.StaticPart ajc$tjp_7;

    static {
        ajc$preClinit();
    }

    // Join point descriptors for the woven android.util.Log calls.
    private static void ajc$preClinit() {
        // Each makeSJP pairs the "method-call" kind with the Log method's signature and an int
        // position. The signature gives modifiers, name, declaring type, parameter types and
        // names, and int return. Only tjp_4 describes the overload that takes a Throwable.
        Factory factory = new Factory("ProGuard", a.class);
        ajc$tjp_0 = factory.makeSJP("method-call",
                factory.makeMethodSig("9", "d", "android.util.Log", "java.lang.String:java.lang.String", "tag:msg", "",
                "int"), 12);
        ajc$tjp_1 = factory.makeSJP("method-call",
                factory.makeMethodSig("9", "w", "android.util.Log", "java.lang.String:java.lang.String", "tag:msg", "",
                "int"), 14);
        ajc$tjp_2 = factory.makeSJP("method-call",
                factory.makeMethodSig("9", "i", "android.util.Log", "java.lang.String:java.lang.String", "tag:msg", "",
                "int"), 51);
        ajc$tjp_3 = factory.makeSJP("method-call",
                factory.makeMethodSig("9", "e", "android.util.Log", "java.lang.String:java.lang.String", "tag:msg", "",
                "int"), 72);
        ajc$tjp_4 = factory.makeSJP("method-call",
                factory.makeMethodSig("9", "e", "android.util.Log",
                "java.lang.String:java.lang.String:java.lang.Throwable", "tag:msg:tr", "", "int"), 74);
        ajc$tjp_5 = factory.makeSJP("method-call",
                factory.makeMethodSig("9", "i", "android.util.Log", "java.lang.String:java.lang.String", "tag:msg", "",
                "int"), 99);
        ajc$tjp_6 = factory.makeSJP("method-call",
                factory.makeMethodSig("9", "w", "android.util.Log", "java.lang.String:java.lang.String", "tag:msg", "",
                "int"), 107);
        ajc$tjp_7 = factory.makeSJP("method-call",
                factory.makeMethodSig("9", "e", "android.util.Log", "java.lang.String:java.lang.String", "tag:msg", "",
                "int"), 115);
    }

    /**
     * Debug-level message under the fixed tag "crashsdk". When g.O() is false nothing is built or
     * logged.
     */
    public static void a(String msg) {
        if (com.uc.crashsdk.g.O()) {
            JoinPoint point = Factory.makeJP(ajc$tjp_0, null, null, "crashsdk", msg);
            LogAspect.aspectOf().cat_Log_D_SS(point);
        }
    }

    /**
     * Performs the underlying Log.d and returns its int result. The JoinPoint parameter only keeps
     * the signature that a$AjcClosure1 calls.
     */
    static final int d_aroundBody0(String tag, String msg, JoinPoint point) {
        return Log.d(tag, msg);
    }

    /**
     * Warning-level counterpart of a(String), also under the fixed "crashsdk" tag.
     */
    public static void b(String msg) {
        if (com.uc.crashsdk.g.O()) {
            JoinPoint point = Factory.makeJP(ajc$tjp_1, null, null, "crashsdk", msg);
            LogAspect.aspectOf().cat_Log_W_SS(point);
        }
    }

    static final int w_aroundBody2(String tag, String msg, JoinPoint point) {
        return Log.w(tag, msg);
    }

    /**
     * Info-level message under the caller's tag, still gated by g.O().
     */
    public static void a(String tag, String msg) {
        if (com.uc.crashsdk.g.O()) {
            JoinPoint point = Factory.makeJP(ajc$tjp_2, null, null, tag, msg);
            LogAspect.aspectOf().cat_Log_I_SS(point);
        }
    }

    static final int i_aroundBody4(String tag, String msg, JoinPoint point) {
        return Log.i(tag, msg);
    }

    public static void a(String tag, String msg, Throwable throwable) {
        if (!com.uc.crashsdk.g.O())
            return;
        // A null throwable selects tjp_3 and the two-argument advice. For example, a("x", "boom",
        // null) reaches cat_Log_E_SS rather than cat_Log_E_SST.
        if (throwable == null) {
            JoinPoint point = Factory.makeJP(ajc$tjp_3, null, null, tag, msg);
            LogAspect.aspectOf().cat_Log_E_SS(point);
            return;
        }
        // With three arguments the values are passed to makeJP as an explicit Object[] in tag,
        // message, throwable order.
        JoinPoint point = Factory.makeJP(ajc$tjp_4, null, null, new Object[]{tag, msg, throwable});
        LogAspect.aspectOf().cat_Log_E_SST(point);
    }

    static final int e_aroundBody6(String tag, String msg, JoinPoint point) {
        return Log.e(tag, msg);
    }

    /**
     * The only body that takes a Throwable. Its parameter order matches the four state slots read
     * by a$AjcClosure9.
     */
    static final int e_aroundBody8(String tag, String msg, Throwable throwable, JoinPoint point) {
        return Log.e(tag, msg, throwable);
    }

    // Uses the native logger when the flag is set, otherwise android.util.Log.
    public static void b(String tag, String msg) {
        // While d_3 is true, the message goes only to JNIBridge.nativeLog with the int 4, and
        // LogAspect is never reached. This method does not check g.O(), so it can log when the a
        // overloads stay silent.
        if (com.uc.crashsdk.b.d_3) {
            JNIBridge.nativeLog(4, tag, msg);
            return;
        }
        JoinPoint point = Factory.makeJP(ajc$tjp_5, null, null, tag, msg);
        LogAspect.aspectOf().cat_Log_I_SS(point);
    }

    static final int i_aroundBody10(String tag, String msg, JoinPoint point) {
        return Log.i(tag, msg);
    }

    /**
     * Same routing as b(String, String), but passes 5 to the native logger and uses the warning
     * advice with tjp_6.
     */
    public static void c(String tag, String msg) {
        if (com.uc.crashsdk.b.d_3) {
            JNIBridge.nativeLog(5, tag, msg);
            return;
        }
        JoinPoint point = Factory.makeJP(ajc$tjp_6, null, null, tag, msg);
        LogAspect.aspectOf().cat_Log_W_SS(point);
    }

    static final int w_aroundBody12(String tag, String msg, JoinPoint point) {
        return Log.w(tag, msg);
    }

    /**
     * Same routing again, passing 6 natively or using the error advice with tjp_7.
     */
    public static void d(String tag, String msg) {
        if (com.uc.crashsdk.b.d_3) {
            JNIBridge.nativeLog(6, tag, msg);
            return;
        }
        JoinPoint point = Factory.makeJP(ajc$tjp_7, null, null, tag, msg);
        LogAspect.aspectOf().cat_Log_E_SS(point);
    }

    /**
     * Underlying Log.e for d. It is separate from e_aroundBody6 so each call site has its own body
     * and closure.
     */
    static final int e_aroundBody14(String tag, String msg, JoinPoint point) {
        return Log.e(tag, msg);
    }
}
