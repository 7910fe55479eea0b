// Stand-in for com.facebook.ads.InterstitialAd of the Facebook Audience Network SDK (not available here).
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Full-screen ad. A load always succeeds: onAdLoaded follows on the main thread. show() uses up the
 * loaded ad, so the next show needs a new load.
 */
public class InterstitialAd implements Ad {
    private volatile boolean loaded;

    /**
     * The context and placement id are ignored.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            if (config.listener != null) {
                config.listener.onAdLoaded(this);
            }
        });
    }

    /**
     * Only clears the loaded flag; unlike the SDK, nothing appears on screen.
     */
    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        return true;
    }

    public final class InterstitialAdLoadConfigBuilder {
        private AbstractAdListener listener;

        public InterstitialAdLoadConfigBuilder withAdListener(AbstractAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(listener);
        }
    }

    public static final class InterstitialLoadAdConfig {
        final AbstractAdListener listener;

        InterstitialLoadAdConfig(AbstractAdListener listener) {
            this.listener = listener;
        }
    }
}
