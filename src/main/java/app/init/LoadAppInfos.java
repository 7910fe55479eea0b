/*
 * Deferred startup task that InitHelper.startVpnSdk posts 500 ms after start. When it runs on the
 * main looper, it logs an event and asks the AppProxyModel singleton to load its app information.
 */
package app.init;

import com.free.vpn.shoora.main.model.AppProxyModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class LoadAppInfos extends Lambda implements Function0 {
    public static final LoadAppInfos instance = new LoadAppInfos();

    public LoadAppInfos() {
        super(0);
    }

    @Override
    public Object invoke() {
        loadAppInfos();
        return Unit.INSTANCE;
    }

    public final void loadAppInfos() {
        InitHelper.instance.logEvent("init loadAppInfos");
        AppProxyModel.Companion.getInstance().loadAppInfos();
    }
}
