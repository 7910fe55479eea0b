/*
 * Zero-argument function object that InitHelper.runDelayed wraps and posts to the main looper.
 * invoke delegates to AdManager.loadConnectAd and returns Unit.
 */
package ads.config;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class LoadConnectAd extends Lambda implements Function0 {
    public static final LoadConnectAd instance = new LoadConnectAd();

    public LoadConnectAd() {
        super(0);
    }

    @Override
    public Object invoke() {
        loadConnectAd();
        return Unit.INSTANCE;
    }

    public final void loadConnectAd() {
        AdManager.instance.loadConnectAd();
    }
}
