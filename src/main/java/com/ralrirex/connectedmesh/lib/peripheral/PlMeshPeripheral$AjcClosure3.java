/*
 * AspectJ around-closure whose run ignores its args parameter, unpacks the peripheral, tag,
 * message and join point from its captured state, calls e_aroundBody2, and boxes the int that
 * Log.e returns.
 */
package com.ralrirex.connectedmesh.lib.peripheral;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class PlMeshPeripheral$AjcClosure3 extends AroundClosure {
    public PlMeshPeripheral$AjcClosure3(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        return Conversions.intObject(PlMeshPeripheral.e_aroundBody2((PlMeshPeripheral) state[0], (String) state[1], (String) state[2], (JoinPoint) state[3]));
    }
}
