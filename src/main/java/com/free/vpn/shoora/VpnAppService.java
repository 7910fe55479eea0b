/*
 * A VPN service that gives its base class the content for the keep-alive notification. It builds
 * RemoteViews for the normal and big layouts and keeps the latest of each, so that
 * updateNotification can later rewrite their connection text, switch icon and elapsed time. A tap
 * on the notification opens MainActivity. The service also supplies app lists to the base class
 * and writes its log through the Logger default implementations. Every call to the base
 * notification methods is wrapped, so a throwable is printed instead of escaping.
 */
package com.free.vpn.shoora;

import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.free.vpn.shoora.main.MainActivity;
import com.miderex.sdk.AppVpnService;
import com.supervip.vpn.storm.R;

import common.vpn.kit.app.PrefUtils;
import app.info.NetworkUtils;
import core.vpn.kit.library.support.Logger;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.Random;

import java.util.List;

final public class VpnAppService extends AppVpnService implements Logger {

    /**
     * The last view returned by getCustomContentView; it is null until that getter runs, and
     * updateNotification edits this same object.
     */
    public RemoteViews customContentView;

    /**
     * The last view returned by getCustomBigContentView, kept and edited in the same way as
     * customContentView.
     */
    public RemoteViews customBigContentView;

    @Override
    public String getTAG() {
        return "vpn-service";
    }

    @Override
    public int getSmallIcon() {
        traceCall("getSmallIcon");
        return R.mipmap.app_icon;
    }

    @Override
    public void showKeepAliveNotification(PendingIntent pendingIntent, String defaultTitle, boolean connected) {
        Intrinsics.checkParameterIsNotNull(defaultTitle, "content");
        traceCall("showKeepAliveNotification");
        try {
            // Any throwable from the base notification code is printed and dropped, so a
            // notification failure does not stop the service.
            super.showKeepAliveNotification(pendingIntent, defaultTitle, connected);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showStoppingNotification(PendingIntent pendingIntent) {
        traceCall("showStoppingNotification");
        try {
            super.showStoppingNotification(pendingIntent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public RemoteViews getCustomBigContentView(boolean connected) {
        traceCall("getCustomBigContentView");
        // Every call builds a fresh view with the duration hidden and replaces the cached one, so
        // updates made to an earlier view are lost.
        RemoteViews views = buildDefaultView(connected);
        customBigContentView = views;
        return views;
    }

    @Override
    public RemoteViews getCustomContentView(boolean connected) {
        traceCall("getCustomContentView");
        RemoteViews views = buildDefaultView(connected);
        customContentView = views;
        return views;
    }


    @Override
    public PendingIntent getContentIntent() {
        Intent resultIntent = new Intent(this, MainActivity.class);
        // Marks the launch with a fixed "source" extra.
        resultIntent.putExtra("source", 10010);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already at the top of its task and
        // delivers the intent to it, instead of creating a second instance.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is random in 0 to 999; with flags 0, two calls that draw the same code
        // can match the same existing PendingIntent.
        return PendingIntent.getActivity(this, Random.Default.nextInt(1000), resultIntent, 0);
    }


    public final RemoteViews buildDefaultView(boolean connected) {
        traceCall("createDefaultView");
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.layout_notification_keep_alive);
        // The title color follows night mode, with opaque white for the dark theme and opaque dark
        // grey otherwise.
        if (PrefUtils.INSTANCE.isNightMode(this)) {
            views.setTextColor(R.id.textTitle, 0xFFFFFFFF);
        } else {
            views.setTextColor(R.id.textTitle, 0xFF212121);
        }
        // A fresh view hides the duration row; updateNotification makes it visible once it writes
        // a duration.
        views.setViewVisibility(R.id.textDuration, View.GONE);
        // The detail text and the switch icon both come from the same connected flag, so the two
        // always agree.
        views.setTextViewText(R.id.textDetail, connected ? "Connected" : "Disconnected");
        views.setImageViewResource(R.id.imageSwitch, connected ? R.drawable.ic_switch_on : R.drawable.ic_switch_off);

        return views;
    }

    @Override
    public void updateNotification(boolean connected,
                                   Long duration,
                                   Long uploadBytes,
                                   Long downloadBytes,
                                   String proxyName,
                                   Boolean locked) {
        // listOfNotNull drops views that neither getter has created yet; if neither getter has
        // run, this loop changes nothing.
        for (RemoteViews views : CollectionsKt.listOfNotNull(new RemoteViews[]{customContentView, customBigContentView})) {
            if (views != null) {
                try {
                    if (PrefUtils.INSTANCE.isNightMode(this)) {
                        views.setTextColor(R.id.textTitle, 0xFFFFFFFF);
                    } else {
                        views.setTextColor(R.id.textTitle, 0xFF212121);
                    }
                    views.setViewVisibility(R.id.textDuration, View.VISIBLE);
                    // A null duration is shown as 0; formatDuration decides the text.
                    views.setTextViewText(R.id.textDuration, NetworkUtils.INSTANCE.formatDuration(duration == null ? 0 : duration));
                    views.setTextViewText(R.id.textDetail, connected ? "Connected" : "Disconnected");
                    views.setImageViewResource(R.id.imageSwitch, connected ? R.drawable.ic_switch_on : R.drawable.ic_switch_off);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public List<String> getAllowedApps() {
        // An immutable empty list.
        return CollectionsKt.emptyList();
    }

    @Override
    public List<String> getBypassApps() {
        return null;
    }

    @Override
    public List<String> getTorrentPackages() {
        String[] exclusionList = new String[]{
                "com.bittorrent.client",
                "com.bittorrent.client.pro",
                "com.utorrent.client",
                "com.utorrent.client.pro",
                "com.bittorrent.bundle",
                "com.delphicoder.flud",
                "com.mobilityflow.torrent",
                "com.vuze.torrent.downloader",
                "hu.tagsoft.ttorrent.lite",
                "com.teeonsoft.ztorrent",
                "co.we.torrent",
                "com.ap.transmission.btc",
                "com.torrentsearch.magnetsearch",
                "net.yupol.transmissionremote.app",
                "com.gabordemko.torrnado",
                "hu.tagsoft.ttorrent.lite",
                "com.Kumargoura.torrent",
                "com.halle.torrentdownloader",
                "intelligems.torrdroid",
                "com.frostwire.android",
                "com.foossi.bitcloud",
                "com.delphicoder.flud.paid",
                "com.kelmatech.torrentsearchengine.app",
                "com.biglybt.android.client",
                "com.AndroidA.DroiDownloader",
                "com.mediastream.torrentdownloader",
                "com.vuze.android.remote",
                "org.btorrent.hgcor",
                "com.akingi.torrent",
                "net.yupol.transmissionremote.app",
                "ru.jsql.android.torrent",
                "com.neogb.rtac",
                "com.Kumargoura.torrent",
                "com.haris.coding.muvi",
                "torrentvillalite.romreviewer.com",
                "smartsolutions.torrent.bittorrent.torrents.torrentclient",
                "com.bugfiesta.torrenthunter",
        };

        // listOf wraps the array as a fixed-size list in the same order, repeated entries
        // included.
        return CollectionsKt.listOf(exclusionList);
    }


    public void traceCall(String text) {
        Intrinsics.checkParameterIsNotNull(text, "text");
        // The logging methods forward to Logger's default implementations and pass this service as
        // the logger.
        Logger.DefaultImpls.traceCall(this, text);
    }


    @Override
    public void log(String text, Throwable exception, boolean forRelease) {
        Intrinsics.checkParameterIsNotNull(text, "text");
        // Here the exception must be non-null; a null throws before anything is logged.
        Intrinsics.checkParameterIsNotNull(exception, "exception");
        Logger.DefaultImpls.log(this, text, exception, forRelease);
    }

    @Override
    public void logException(Throwable exception) {
        Intrinsics.checkParameterIsNotNull(exception, "exception");
        Logger.DefaultImpls.logException(this, exception);
    }


}
