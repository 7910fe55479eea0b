// Stand-in for com.facebook.ads.NativeAdView of the Facebook Audience Network SDK (not available here).
package com.facebook.ads;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public final class NativeAdView {
    private NativeAdView() {
    }

    /**
     * A plain view saying "Ad" in place of the rendered native ad.
     */
    public static View render(Context context, NativeAd nativeAd) {
        // The ad's content is never read.
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        return view;
    }
}
