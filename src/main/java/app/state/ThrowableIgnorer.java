/*
 * Single-argument function object that accepts a Throwable and discards it. invoke casts its
 * argument to Throwable and handle rejects null, so a null or non-Throwable argument still throws.
 */
package app.state;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ThrowableIgnorer extends Lambda implements Function1 {
    public static final ThrowableIgnorer instance = new ThrowableIgnorer();

    public ThrowableIgnorer() {
        super(1);
    }

    @Override
    public Object invoke(Object value) {
        this.handle((Throwable) value);
        return Unit.INSTANCE;
    }

    public final void handle(Throwable it) {
        Intrinsics.checkParameterIsNotNull(it, "it");
    }
}
