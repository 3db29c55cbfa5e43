/*
 * AspectJ around-closure that replays a two-argument Log.e call by unpacking its stored arguments.
 */
package com.uc.crashsdk.a;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class a$AjcClosure7 extends AroundClosure {
    public a$AjcClosure7(Object[] ajcArgs) {
		super(ajcArgs);
    }
    
    @Override
    public Object run(Object[] args) {
        Object[] ajc$state = state;
		// The state slots must stay in order: 0 tag, 1 message, 2 JoinPoint. Otherwise the casts
		// throw ClassCastException; the int result is boxed.
		return Conversions.intObject(a.e_aroundBody6((String) ajc$state[0], (String) ajc$state[1], (JoinPoint) ajc$state[2]));
    }
}
