// Stand-in for com.facebook.ads.AbstractAdListener of the Facebook Audience Network SDK (not available here).
package com.facebook.ads;

/**
 * Listener with empty callbacks; subclasses override the ones they need.
 */
public abstract class AbstractAdListener {
    public void onAdLoaded(Ad ad) {
    }

    public void onError(Ad ad, AdError error) {
    }
}
