// Stand-in for com.facebook.ads.AdView (banner) of the Facebook Audience Network SDK (not available here).
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * A plain view of the banner's height; it shows no ad.
 */
public class AdView extends View implements Ad {
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        setMinimumHeight((int) (adSize.height * context.getResources().getDisplayMetrics().density + 0.5f));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), getSuggestedMinimumHeight());
    }

    /**
     * Loads nothing here, whereas the SDK's banner requests an ad and fills itself.
     */
    public void loadAd() {
    }

    public void destroy() {
    }
}
