/*
 * Singleton Logger that tags its output "ad-native" and exposes native-ad readiness and loading
 * entry points. loadNativeAd is static but works through the shared instance. The static
 * initializer creates that instance, so it exists before any static method runs. isNativeReady
 * rejects a null id and otherwise returns false.
 */
package ads.config;

import core.vpn.kit.library.support.Logger;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class NativeAd2 implements Logger {
    public static final NativeAd2 instance;

    public final boolean isNativeReady(String id) {
        Intrinsics.checkParameterIsNotNull(id, "id");
        return false;
    }

    /**
     * The id is checked for null first. The callback may be null.
     */
    public static final void loadNativeAd(String id, Function1<? super Boolean, Unit> callback) {
        Intrinsics.checkParameterIsNotNull(id, "id");
        if (!instance.isNativeReady(id)) {
        }

    }

    /**
     * Forwards to the Logger interface's default log implementation once text and exception have
     * passed their null checks.
     */
    @Override
    public void log(String text, Throwable exception, boolean forRelease) {
        Intrinsics.checkParameterIsNotNull(text, "text");
        Intrinsics.checkParameterIsNotNull(exception, "exception");
        Logger.DefaultImpls.log(this, text, exception, forRelease);
    }

    @Override
    public void logException(Throwable exception) {
        Intrinsics.checkParameterIsNotNull(exception, "exception");
        Logger.DefaultImpls.logException(this, exception);
    }

    @Override
    public String getTAG() {
        return "ad-native";
    }

    static {
        instance = new NativeAd2();
    }
}
