/*
 * Stand-in for the woven part of androidx.recyclerview's ItemTouchHelper: only the static bodies of
 * its Log.e calls, which the ItemTouchHelper$AjcClosure files run. The served recyclerview has no
 * such members.
 */
package androidx.recyclerview.widget;

import android.util.Log;

import org.aspectj.lang.JoinPoint;

public class ItemTouchHelper {
    static final int e_aroundBody0(ItemTouchHelper helper, String tag, String msg, JoinPoint point) {
        return Log.e(tag, msg);
    }

    static final int e_aroundBody2(ItemTouchHelper helper, String tag, String msg, JoinPoint point) {
        return Log.e(tag, msg);
    }

    static final int e_aroundBody4(ItemTouchHelper helper, String tag, String msg, JoinPoint point) {
        return Log.e(tag, msg);
    }

    static final int e_aroundBody6(ItemTouchHelper helper, String tag, String msg, JoinPoint point) {
        return Log.e(tag, msg);
    }
}
