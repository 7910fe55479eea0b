/*
 * Shared callback that unboxes its argument through Number and ignores it; it can stand in
 * wherever ConnectErrorDialog's button index is not needed.
 */
package app.dialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class NoOpClickHandler extends Lambda implements Function1 {
    public static final NoOpClickHandler instance = new NoOpClickHandler();

    public NoOpClickHandler() {
        super(1);
    }

    @Override
    public Object invoke(Object value) {
        this.onResult(((Number)value).intValue());
        return Unit.INSTANCE;
    }

    public final void onResult(int it) {
    }
}
