/*
 * Wraps a stored argument array so AspectJ around advice can call ItemTouchHelper.e_aroundBody2
 * through run, getting its int result back boxed.
 */
package androidx.recyclerview.widget;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ItemTouchHelper$AjcClosure3 extends AroundClosure {
    public ItemTouchHelper$AjcClosure3(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        // The array must hold the helper, two Strings and a JoinPoint in that order, since each
        // slot is cast directly; run's parameter is unused.
        return Conversions.intObject(ItemTouchHelper.e_aroundBody2((ItemTouchHelper) state[0], (String) state[1], (String) state[2], (JoinPoint) state[3]));
    }
}
