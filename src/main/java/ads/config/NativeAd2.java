package ads.config;

import core.vpn.kit.library.support.Logger;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Native ad helper. Readiness is reported as false for every id.
 */
public final class NativeAd2 implements Logger {
    public static final NativeAd2 instance;

    public final boolean isNativeReady(String id) {
        Intrinsics.checkParameterIsNotNull(id, "id");
        return false;
    }

    // Default-argument bridge: bit 2 of the mask leaves the callback unset
    public static void loadNativeAd$default(String id, Function1 callback, int mask, Object marker) {
        // Other mask bits are ignored and the marker is unused.
        loadNativeAd(id, (mask & 2) != 0 ? null : callback);
    }

    /**
     * The id is checked for null first. The callback may be null when reached through the default
     * bridge.
     */
    public static final void loadNativeAd(String id, Function1<? super Boolean, Unit> callback) {
        Intrinsics.checkParameterIsNotNull(id, "id");
        if (!instance.isNativeReady(id)) {
        }

    }

    @Override
    public void log(String text, Throwable exception, boolean z) {
        Intrinsics.checkParameterIsNotNull(text, "text");
        Intrinsics.checkParameterIsNotNull(exception, "exception");
        Logger.DefaultImpls.log(this, text, exception, z);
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
        NativeAd2 nativeAd = new NativeAd2();
        instance = nativeAd;
    }
}
