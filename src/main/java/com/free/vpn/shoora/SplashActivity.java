/*
 * Shows the splash layout, then after a delay from AppConfig starts MainActivity, sets the static
 * hasInit flag and finishes itself. Every resume tracks an analytics event and ignores any error
 * from it.
 */
package com.free.vpn.shoora;

import android.content.Intent;

import com.free.vpn.library.base.BaseActivity;
import com.free.vpn.shoora.main.MainActivity;
import com.supervip.vpn.storm.R;

import lib.vpn.core.app.home.analytics.AnalyticsEvents;
import common.vpn.kit.app.data.util.AppConfig;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

/**
 * 闪屏帧。
 */
final public class SplashActivity extends BaseActivity {

    public static final Companion Companion = new Companion();

    /**
     * Static, so once a hand-off has set it, it stays true for as long as the class stays loaded
     * in the process.
     */
    public static boolean hasInit = false;

    public SplashActivity() {
        super(R.layout.activity_splash);
    }

    @Override
    public void initViews() {
        // FinishSplashTask runs only if the delay elapses before onDestroy clears the handler's
        // queue.
        postDelayed(AppConfig.INSTANCE.getSplashDelay(), new FinishSplashTask());
    }

    @Override
    public void onDestroy() {
        // A splash that is left or recreated before the delay has elapsed hands off nothing; a
        // recreated one schedules its own hand-off.
        getHandler().removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Tracking errors are swallowed so that analytics cannot break the resume.
            AnalyticsEvents.INSTANCE.track("flash");
        } catch (Throwable e) {

        }
    }

    /**
     * 闪屏结束
     */
    private final class FinishSplashTask extends Lambda<Unit> implements Function0<Unit> {

        public FinishSplashTask() {
            super(0);
        }

        @Override
        public Unit invoke() {
            finishSplash();
            return Unit.INSTANCE;
        }

        public final void finishSplash() {
            SplashActivity.this.log("finish splash");
            SplashActivity.this.startActivity(new Intent(SplashActivity.this, MainActivity.class));
            // Set only after MainActivity has been started, so it reads true only once a splash
            // has handed off.
            hasInit = true;
            // finish takes the splash off the back stack, so Back from MainActivity does not
            // return to it.
            SplashActivity.this.finish();
        }
    }

    public static final class Companion {

        public Companion() {
        }
    }
}
