/*
 * Receives the ad SDK's initialization result and, on success, prepares the interstitial that
 * AdManager shares. It picks a placement through randomPlacementOf, stores a new InterstitialAd
 * with setConnectAd, and then schedules LoadConnectAd. A failure is only logged, and connectAd
 * stays unset.
 */
package ads.config;

import android.content.Context;

import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;

import app.init.InitHelper;

import kotlin.jvm.internal.Intrinsics;

public final class AdInitListener implements AudienceNetworkAds.InitListener {
    /**
     * Kept so the interstitial can be built later, when the SDK calls onInitialized.
     */
    public final Context context;

    @Override
    public final void onInitialized(AudienceNetworkAds.InitResult it) {
        Intrinsics.checkExpressionValueIsNotNull(it, "it");
        if (it.isSuccess()) {
            AdManager.instance.logEvent("ad init success");
            String placementId = AdManager.instance.randomPlacementOf();
            AdManager.instance.logEvent("use ad id: " + placementId);
            AdManager.instance.setConnectAd(new InterstitialAd(context, placementId));
            // The load is posted to the main looper 100 ms later, after connectAd has been set, so
            // AdManager.loadConnectAd does not return early.
            InitHelper.instance.runDelayed(100L, LoadConnectAd.instance);
        } else {
            AdManager.instance.logEvent("init ad sdk fail, " + it.getMessage());
        }

    }

    public AdInitListener(Context context) {
        this.context = context;
    }
}
