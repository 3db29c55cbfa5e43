/*
 * AspectJ around-closure that replays Log.e with a Throwable, using four state slots instead of
 * three.
 */
package com.uc.crashsdk.a;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class a$AjcClosure9 extends AroundClosure {
    public a$AjcClosure9(Object[] ajcArgs) {
		super(ajcArgs);
    }
    
    @Override
    public Object run(Object[] args) {
        Object[] ajc$state = state;
		// Slot order is 0 tag, 1 message, 2 Throwable, 3 JoinPoint; the int result is boxed to an
		// Integer.
		return Conversions.intObject(a.e_aroundBody8((String) ajc$state[0], (String) ajc$state[1], (Throwable) ajc$state[2], (JoinPoint) ajc$state[3]));
    }
}
