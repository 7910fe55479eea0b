/*
 * Deferred startup task that InitHelper.startVpnSdk schedules 1000 ms after start. invoke writes
 * an info log line and records a "feedback" trace step through InitHelper.
 */
package app.init;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class InitFeedback extends Lambda implements Function0 {
    public static final InitFeedback instance = new InitFeedback();

    public InitFeedback() {
        super(0);
    }

    @Override
    public Object invoke() {
        initFeedback();
        return Unit.INSTANCE;
    }

    public final void initFeedback() {
        InitHelper.instance.logInfo("init initFeedback");
        InitHelper.instance.logMessage("feedback");
    }
}
