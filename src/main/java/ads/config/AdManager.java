/*
 * Owns one interstitial that is shown around connecting, along with helpers that pick its
 * placement and log its lifecycle. initAds loads the placement config and starts the ad SDK.
 * AdInitListener then calls randomPlacementOf and setConnectAd and schedules loadConnectAd, and
 * showConnectAd displays the result. connectAd is a static field reached through the singleton and
 * is null until initialization succeeds, so both loadConnectAd and showConnectAd return early
 * while it is null.
 */
package ads.config;

import android.content.Context;

import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;

import core.vpn.kit.library.support.Logger;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Random;

public final class AdManager implements Logger {
    /**
     * Null until AdInitListener sets it after a successful SDK initialization; the early returns
     * in loadConnectAd and showConnectAd depend on this.
     */
    public static InterstitialAd connectAd;

    public static final AdManager instance;

    /**
     * Picks uniformly from AdConfigLoader's interstitial ids. For example, with three ids
     * nextInt(3) returns 0, 1 or 2, so each id has a one-third chance. A single id skips Random,
     * and the empty case returns before nextInt(0), which would throw IllegalArgumentException.
     */
    public final String randomPlacementOf() {
        List<String> placements = AdConfigLoader.instance.getInterstitialIds();
        String nextPlacement;
        switch(placements.size()) {
            case 0:
                nextPlacement = "";
                break;
            case 1:
                nextPlacement = placements.get(0);
                break;
            default:
                nextPlacement = placements.get((new Random()).nextInt(placements.size()));
        }

        return nextPlacement;
    }

    public final String nativePlacementId() {
        return "YOUR_NATIVE_PLACEMENT_ID";
    }

    public final String connectPlacementId() {
        return "YOUR_CONNECT_PLACEMENT_ID";
    }

    public final void checkPlacementId(String placementId) {
        Intrinsics.checkParameterIsNotNull(placementId, "placementId");
    }

    public final void checkPlacementIds(List<String> placementIds) {
        Intrinsics.checkParameterIsNotNull(placementIds, "placementIds");
    }

    /**
     * Starts a load only when nothing is cached, so repeated calls never discard an ad that has
     * already loaded. Each load gets a fresh AdLoadListener, which only logs the outcome.
     */
    public final void loadConnectAd() {
        if (connectAd == null) {
            return;
        }

        logEvent("load connect ad");
        InterstitialAd cachedAd = connectAd;
        if (connectAd == null) {
            Intrinsics.throwUninitializedPropertyAccessException("connectAd");
        }

        if (cachedAd.isAdLoaded()) {
            logEvent("connect ad has cache");
        } else {
            InterstitialAd ad = connectAd;
            if (connectAd == null) {
                Intrinsics.throwUninitializedPropertyAccessException("connectAd");
            }

            InterstitialAd.InterstitialLoadAdConfig loadConfig = ad.buildLoadAdConfig().withAdListener(new AdLoadListener()).build();
            ad = connectAd;
            if (connectAd == null) {
                Intrinsics.throwUninitializedPropertyAccessException("connectAd");
            }

            ad.loadAd(loadConfig);
        }
    }

    /**
     * Returns true only if connectAd exists, already has a loaded ad and show() reports success. A
     * missing or unloaded ad returns false without starting a load, so loadConnectAd must have
     * completed earlier.
     */
    public final boolean showConnectAd() {
        if (connectAd == null) {
            return false;
        }

        logEvent("show connect ad");
        InterstitialAd cachedAd = connectAd;
        if (connectAd == null) {
            Intrinsics.throwUninitializedPropertyAccessException("connectAd");
        }

        if (!cachedAd.isAdLoaded()) {
            logEvent("connect ad no cache, return");
            return false;
        }

        InterstitialAd ad = connectAd;
        if (connectAd == null) {
            Intrinsics.throwUninitializedPropertyAccessException("connectAd");
        }

        boolean shown;
        if (ad.show()) {
            // A successful show is reported through logException, the same way AdLoadListener
            // reports load outcomes.
            this.logException(new Exception("Show Ad Success"));
            shown = true;
        } else {
            shown = false;
        }

        return shown;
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

    public final boolean isPlacementReady(String placementId) {
        Intrinsics.checkParameterIsNotNull(placementId, "placementId");
        return false;
    }

    public final void setConnectAd(InterstitialAd ad) {
        Intrinsics.checkParameterIsNotNull(ad, "<set-?>");
        connectAd = ad;
    }

    /**
     * Config loading is started before SDK init because the init callback reads the interstitial
     * ids through randomPlacementOf.
     */
    public final void initAds(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.logEvent("start init ad");
        AdConfigLoader.instance.loadConfig();
        AudienceNetworkAds.buildInitSettings(context).withInitListener(new AdInitListener(context)).initialize();
    }

    @Override
    public String getTAG() {
        return "ad-manager";
    }

    static {
        instance = new AdManager();
    }
}
