/*
 * Coordinates app startup using a Handler on the main looper. initAll resets the trace,
 * initializes crash reporting and, when asked, runs startVpnSdk. That method sets up the ping
 * checker, saves the launch time, queues LoadAppInfos at 500 ms and InitFeedback at 1000 ms, and
 * starts ad initialization. logMessage records each stage as a trace step.
 */
package app.init;

import android.os.Handler;
import android.os.Looper;

import com.free.vpn.shoora.VpnAppService;
import com.free.vpn.shoora.VpnApplication;

import ads.config.AdManager;

import app.pref.AppPref;
import app.pref.CrashReporter;
import vpn.client.core.app.state.debug.Tracer;
import vpn.client.core.app.state.info.AppInfo;
import vpn.sdk.core.ping.PingChecker;
import vpn.sdk.core.ping.PingConfig;

import core.vpn.kit.library.support.Logger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class InitHelper implements Logger {
    public static final Handler mainHandler;

    public static final InitHelper instance;

    public final void initAll(boolean startVpn) {
        // The reset comes first so the trace holds only the steps from this run.
        Tracer.instance.reset();

        try {
            this.logMessage("activation");
            CrashReporter.initCrashlytics();
            this.logMessage("fabric");
        } catch (Throwable e) {
            this.logError("initFabric error", e);
        }

        if (startVpn) {
            this.startVpnSdk();
        }

    }

    public void logInfo(String text) {
        Intrinsics.checkParameterIsNotNull(text, "text");
        Logger.DefaultImpls.logInfo(this, text);
    }

    public final void logMessage(String message) {
        Tracer.instance.trace(message);
    }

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

    public void logEvent(String text) {
        Intrinsics.checkParameterIsNotNull(text, "text");
        Logger.DefaultImpls.logEvent(this, text);
    }

    public void logError(String text, Throwable exception) {
        Intrinsics.checkParameterIsNotNull(text, "text");
        Intrinsics.checkParameterIsNotNull(exception, "exception");
        Logger.DefaultImpls.logError(this, text, exception);
    }

    /**
     * Pings retry 4 times, and the interval is AppInfo's interval multiplied by 1000; for example,
     * 30 becomes 30000 ms. Whether the checker runs follows the notification switch preference.
     * Any failure is logged rather than rethrown, so startVpnSdk still goes on to the delayed
     * tasks and ad init.
     */
    public final void initVpnSdk() {
        try {
            PingChecker pingChecker = PingChecker.instance;
            VpnApplication application = VpnApplication.Companion.getInstance();
            PingConfig pingConfig = new PingConfig();
            pingConfig.setEnabled(true);
            pingConfig.setRetryCount(4);
            pingConfig.setIntervalMillis(AppInfo.Companion.getInterval() * 1000L);
            pingChecker.init(application, VpnAppService.class, pingConfig);
            PingChecker.instance.setEnabled(AppPref.INSTANCE.getNotificationSwitch());
        } catch (Throwable e) {
            Logger.DefaultImpls.log(this, "init vpn sdk", e, false);
        }

    }

    /**
     * initAds is called directly, while the other two tasks are posted with delays, so ad
     * initialization begins before the app infos load.
     */
    public final void startVpnSdk() {
        this.logMessage("vpn-sdk-start");
        this.initVpnSdk();
        this.logMessage("vpn-sdk-end");
        AppPref.INSTANCE.setLastLaunchTime(System.currentTimeMillis());
        this.runDelayed(500L, LoadAppInfos.instance);
        this.runDelayed(1000L, InitFeedback.instance);
        AdManager.instance.initAds(VpnApplication.Companion.getInstance());
    }

    /**
     * Wraps the task in DelayedRunnable and posts it to mainHandler, so it runs on the main thread
     * no sooner than delayMillis.
     */
    public final void runDelayed(long delayMillis, Function0<Unit> task) {
        mainHandler.postDelayed((Runnable) (task != null ? new DelayedRunnable(task) : task), delayMillis);
    }

    @Override
    public String getTAG() {
        return "init-helper";
    }

    static {
        instance = new InitHelper();
        mainHandler = new Handler(Looper.getMainLooper());
    }
}
