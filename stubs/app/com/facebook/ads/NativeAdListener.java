// Stand-in for com.facebook.ads.NativeAdListener of the Facebook Audience Network SDK (not available here).
package com.facebook.ads;

public interface NativeAdListener {
    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onError(Ad ad, AdError error);

    void onLoggingImpression(Ad ad);

    void onMediaDownloaded(Ad ad);
}
