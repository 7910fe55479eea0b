/*
 * Load callback that AdManager.loadConnectAd attaches to each load request it builds. Both
 * outcomes are reported twice: once as an event and once as an exception.
 */
package ads.config;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;

public final class AdLoadListener extends AbstractAdListener {
    @Override
    public void onAdLoaded(Ad ad) {
        AdManager.instance.logEvent("on ad loaded");
        AdManager.instance.logException(new Exception("on ad loaded"));
    }

    @Override
    public void onError(Ad ad, AdError error) {
        // The error code is read only when error is non-null; otherwise the logged text ends in
        // "null".
        AdManager.instance.logEvent("on error : " + (error != null ? error.getErrorCode() : null));
        AdManager.instance.logException(new Exception("Load Ad Error: " + (error != null ? error.getErrorCode() : null)));
    }
}
