/*
 * AspectJ around-closure whose run ignores its args parameter, unpacks tag, message, throwable and
 * join point from its captured state array, calls e_aroundBody0, and boxes the int that Log.e
 * returns.
 */
package com.ralrirex.connectedmesh.lib.peripheral;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class PlMeshPeripheral$AjcClosure1 extends AroundClosure {
    public PlMeshPeripheral$AjcClosure1(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        return Conversions.intObject(PlMeshPeripheral.e_aroundBody0((String) state[0], (String) state[1], (Throwable) state[2], (JoinPoint) state[3]));
    }
}
