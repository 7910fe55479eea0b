/*
 * Adapts a Function0 to a Runnable for Handler.postDelayed; run invokes the action and throws if
 * it returns null.
 */
package app.init;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class DelayedRunnable implements Runnable {
    public final Function0<?> action;

    @Override
    public final void run() {
        Intrinsics.checkExpressionValueIsNotNull(this.action.invoke(), "invoke(...)");
    }

    public DelayedRunnable(Function0<?> action) {
        this.action = action;
    }
}
