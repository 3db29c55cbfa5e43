/*
 * Holds an argument array for AspectJ around advice and, when run, passes it to
 * ItemTouchHelper.e_aroundBody0, returning its int result boxed as an Object.
 */
package androidx.recyclerview.widget;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ItemTouchHelper$AjcClosure1 extends AroundClosure {
    public ItemTouchHelper$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        // Uses the stored state, not run's own argument; a wrong type or fewer than four entries
        // at indexes 0 to 3 throws a cast or index exception.
        return Conversions.intObject(ItemTouchHelper.e_aroundBody0((ItemTouchHelper) state[0], (String) state[1], (String) state[2], (JoinPoint) state[3]));
    }
}
