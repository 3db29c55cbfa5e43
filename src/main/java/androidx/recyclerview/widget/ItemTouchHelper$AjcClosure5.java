/*
 * Keeps the constructor's argument array and, when run, forwards its entries to
 * ItemTouchHelper.e_aroundBody4, boxing the returned int as an Object.
 */
package androidx.recyclerview.widget;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ItemTouchHelper$AjcClosure5 extends AroundClosure {
    public ItemTouchHelper$AjcClosure5(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        // Entries are read from state in fixed order, 0 to 3, as helper, String, String,
        // JoinPoint, so the array that built this closure must follow that layout.
        return Conversions.intObject(ItemTouchHelper.e_aroundBody4((ItemTouchHelper) state[0], (String) state[1], (String) state[2], (JoinPoint) state[3]));
    }
}
