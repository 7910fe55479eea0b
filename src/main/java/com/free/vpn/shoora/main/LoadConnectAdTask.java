/*
 * A Java form of a no-argument Kotlin function. invoke loads the connect ad through AdManager's
 * shared instance and returns Unit, as Function0 callers expect.
 */
package com.free.vpn.shoora.main;

import ads.config.AdManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Runs AdManager.loadConnectAd. It is posted 500 ms after showConnectAd once the connect animation
 * finishes.
 */
public final class LoadConnectAdTask extends Lambda implements Function0 {
    /**
     * One shared instance, since the task holds no state.
     */
    public static final LoadConnectAdTask INSTANCE = new LoadConnectAdTask();

    public LoadConnectAdTask() {
        super(0);
    }

    @Override
    public Object invoke() {
        loadAd();
        return Unit.INSTANCE;
    }

    public final void loadAd() {
        AdManager.instance.loadConnectAd();
    }
}
