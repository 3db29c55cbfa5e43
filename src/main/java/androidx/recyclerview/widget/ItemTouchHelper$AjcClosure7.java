/*
 * Stores an argument array for AspectJ around advice; run unpacks it into a call to
 * ItemTouchHelper.e_aroundBody6 and returns the int boxed.
 */
package androidx.recyclerview.widget;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ItemTouchHelper$AjcClosure7 extends AroundClosure {
    public ItemTouchHelper$AjcClosure7(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        // Only the stored state is used, so the args passed to run have no effect; each slot is
        // cast, so mismatched contents fail here.
        return Conversions.intObject(ItemTouchHelper.e_aroundBody6((ItemTouchHelper) state[0], (String) state[1], (String) state[2], (JoinPoint) state[3]));
    }
}
