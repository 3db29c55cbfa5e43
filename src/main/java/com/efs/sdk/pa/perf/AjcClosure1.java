/*
 * Closure that carries a recorder, tag, message and join point and, when run, performs the wrapped
 * Log.e call through PerformanceRecorder.logError, boxing its int result.
 */
package com.efs.sdk.pa.perf;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class AjcClosure1 extends AroundClosure {
    public AjcClosure1(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        return Conversions.intObject(PerformanceRecorder.logError((PerformanceRecorder) state[0], (String) state[1], (String) state[2], (JoinPoint) state[3]));
    }
}
