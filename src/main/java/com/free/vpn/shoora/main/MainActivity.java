/*
 * Runs the app's main VPN screen. It turns connection state, traffic stats, the current server and
 * app lists from ConnectModel and AppProxyModel into views, and sends button clicks back as
 * connect, fix, stop or navigation calls with analytics events. VPN consent is a round trip: the
 * model passes a channel to fetchVpnPermission, which may open the system consent screen, and
 * onActivityResult answers the stored channel. connectState holds the last applied state, so
 * setConnectState runs animations and ad loading only on real transitions. connectAnimHelper is
 * created in initViews and used later by setConnectState, onStopClick and onDestroy.
 */
package com.free.vpn.shoora.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.free.vpn.library.base.BaseActivity;
import com.free.vpn.shoora.R;
import com.free.vpn.shoora.main.adapter.AppListAdapter;
import com.free.vpn.shoora.main.model.AppProxyModel;
import com.free.vpn.shoora.main.model.ConnectModel;
import com.free.vpn.shoora.main.widget.AppListHeadView;
import com.free.vpn.shoora.main.widget.ConnectStateView;
import com.free.vpn.shoora.main.widget.ServerSelectView;

import lib.data.remote.server.model.ServerInfo;
import ads.config.AdManager;
import ads.config.NativeAd2;
import lib.vpn.core.app.home.analytics.AnalyticsEvents;
import app.dialog.ConnectErrorDialog;
import app.dialog.StopConnectDialog;
import app.info.ConnectAnimation;
import app.info.NetworkUtils;
import app.info.PackageUtils;
import app.info.ServerListResponse;
import lib.vpn.core.app.network.NetworkChecker;
import lib.vpn.core.common.click.DelayUtils;

import java.util.ArrayList;
import java.util.List;

import kotlin.Lazy;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlinx.coroutines.channels.Channel;

public final class MainActivity extends BaseActivity {

    /**
     * Shared model instance that supplies the proxied and recommended app lists and records apps
     * launched from this screen as recent.
     */
    public final AppProxyModel packageModel = AppProxyModel.Companion.getInstance();
    /**
     * The connect model comes from ConnectModelProvider on the first getConnectModel call, and the
     * same instance is used after that.
     */
    public final Lazy<ConnectModel> connectModelLazy = simpleLazy(ConnectModelProvider.instance);
    /**
     * The adapter and the header view are built on first use; initAppLayout wires the header into
     * the adapter and sets their click handlers.
     */
    public final Lazy<AppListAdapter> appAdapterLazy = simpleLazy(() -> new AppListAdapter(this));
    public final Lazy<AppListHeadView> listHeadViewLazy =
            simpleLazy(() -> new AppListHeadView(this));
    /**
     * Holds the channel from the latest consent request so onActivityResult can answer it later; a
     * new request replaces the previous channel.
     */
    public Channel<Boolean> vpnPermissionChannel;
    /**
     * The last state applied by setConnectState, used as its previous state. Starting at
     * Unconnected means the first Connected value counts as a transition and plays the connect
     * animation.
     */
    public ConnectModel.ConnectState connectState = ConnectModel.ConnectState.Unconnected;
    /**
     * Created in initViews; every later use assumes initViews has already run.
     */
    public ConnectAnimation connectAnimHelper;

    public MainActivity() {
        super(com.supervip.vpn.storm.R.layout.activity_main);
    }

    @Override
    public void initData() {
        // The model calls back here when it needs VPN consent or a connection closes. Both hooks are
        // cleared in onDestroy.
        getConnectModel().setFetchVpnPermission(channel -> {
            fetchVpnPermission(channel);
            return Unit.INSTANCE;
        });
        getConnectModel().setOnConnectionClosed(exit -> {
            onConnectionClosed(exit);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void initModels() {
        // State goes through ConnectStateObserver rather than straight to setConnectState, so a
        // Connecting to Connected change can be delayed for the finish animation.
        getConnectModel().getStateData().observe(this, new ConnectStateObserver(this));
        // Traffic stats refresh the upload speed, download speed and connection time labels; null
        // updates are skipped.
        getConnectModel().getConnectData().observe(this, stats -> {
            if (stats == null) return;
            updateConnectData(stats);
        });
        // A server with a null name is shown with an empty name next to its flag and load.
        getConnectModel().getCurrentServerData().observe(this, server -> {
            if (server == null) return;
            ServerSelectView serverView = findViewById(R.id.serverView);
            String name = server.getName();
            serverView.setServer(
                    name == null ? "" : name,
                    ServerListResponse.INSTANCE.getFlag(server),
                    server.getLoad()
            );
        });

        // The proxied app list fills the grid, and the recommended list goes to the header view
        // above it.
        packageModel.getProxyAppData().observe(this, appInfos -> {
            if (appInfos != null) {
                updateAppInfos(appInfos);
            }
        });
        packageModel.getRecommendAppData().observe(this, appInfos -> {
            if (appInfos != null) {
                getListHeadView().setRecommendApps(appInfos);
            }
        });
    }

    @Override
    public void initViews() {
        FrameLayout mainLayout = findViewById(R.id.mainLayout);
        connectAnimHelper = new ConnectAnimation(mainLayout);

        findViewById(R.id.btnSetting).setOnClickListener(view -> {
            startActivity(new Intent(this, SettingActivity.class));
            AnalyticsEvents.instance.logEvent("settings_click", "home");
        });

        // Server selection is blocked with a toast while a connection is in progress; the click is
        // logged either way.
        findViewById(R.id.serverView).setOnClickListener(view -> {
            if (getConnectModel().getState().isConnecting()) {
                toast("Connecting...");
            } else {
                startActivity(new Intent(this, ServerSelectActivity.class));
            }
            AnalyticsEvents.instance.logEvent("server_list_click", "home");
        });

        // Country and city are read from the current server separately and sent as empty strings
        // when there is no server or no value.
        findViewById(R.id.layoutTest).setOnClickListener(view -> {
            NetworkTestActivity.Companion.start(this);
            ServerInfo countryServer = currentServer();
            String country = countryServer == null ? null : countryServer.getCountry();
            ServerInfo cityServer = currentServer();
            String city = cityServer == null ? null : cityServer.getCity();
            AnalyticsEvents.instance.logEvent("check_click", "home",
                    TuplesKt.to("server_country", country == null ? "" : country),
                    TuplesKt.to("server_city", city == null ? "" : city));
        });
        // Fix, connect and stop clicks are debounced, so a quick repeat tap does not start a
        // second operation.
        findViewById(R.id.layoutFix).setOnClickListener(DelayUtils.debounce(() -> {
            doFixConnection();
            ServerInfo countryServer = currentServer();
            String country = countryServer == null ? null : countryServer.getCountry();
            ServerInfo cityServer = currentServer();
            String city = cityServer == null ? null : cityServer.getCity();
            AnalyticsEvents.instance.logEvent("fix_click", "home",
                    TuplesKt.to("server_country", country == null ? "" : country),
                    TuplesKt.to("server_city", city == null ? "" : city));
            return Unit.INSTANCE;
        }));
        // Connect checks the network first and shows the network error dialog instead of
        // connecting when it is unavailable.
        findViewById(R.id.btnConnect).setOnClickListener(DelayUtils.debounce(() -> {
            if (NetworkChecker.isNetworkAvailable(this)) {
                connectServer();
            } else {
                showNetworkErrorDialog();
            }
            AnalyticsEvents.instance.logEvent("connect_click", "home");
            return Unit.INSTANCE;
        }));
        findViewById(R.id.btnStop).setOnClickListener(DelayUtils.debounce(() -> {
            onStopClick();
            AnalyticsEvents.instance.logEvent("stop_click", "home");
            return Unit.INSTANCE;
        }));

        initAppLayout();

        // When the block dialog is shown, the startup network check is skipped, so at most one of
        // the two dialogs appears here.
        if (showBlockDialogIfNeed()) {
            return;
        }
        if (!NetworkChecker.isNetworkAvailable(this)) {
            showNetworkErrorDialog();
        }
    }

    /**
     * With no network, a fix cannot work, so any current connection is stopped and the network
     * error dialog is shown instead.
     */
    private void doFixConnection() {
        info("doFixConnection");
        if (NetworkChecker.isNetworkAvailable(this)) {
            getConnectModel().fixConnection();
        } else {
            getConnectModel().stopConnection();
            showNetworkErrorDialog();
        }
    }

    /**
     * Used by the retry choice in the error dialogs; it runs the same network check as the connect
     * button.
     */
    private void doReconnectAfterError() {
        if (NetworkChecker.isNetworkAvailable(this)) {
            connectServer();
        } else {
            showNetworkErrorDialog();
        }
    }

    /**
     * Answers the model's consent request through the channel: false if prepare fails twice or the
     * consent screen cannot be opened, true at once when prepare returns null (consent already
     * given), otherwise the answer comes from onActivityResult under request code 1. A finishing
     * activity returns without answering.
     */
    private void fetchVpnPermission(Channel<Boolean> channel) {
        if (isFinishing()) return;
        log("fetchVpnPermission");
        vpnPermissionChannel = channel;

        Intent intent = null;
        boolean error = false;
        try {
            intent = VpnService.prepare(getApplicationContext());
        } catch (Exception e) {
            logException("fetchVpnPermission error", e);
            error = true;
        }
        // A failed prepare call is retried once before the request is treated as refused.
        if (error) {
            try {
                intent = VpnService.prepare(getApplicationContext());
                error = false;
            } catch (Exception e) {
                logException("fetchVpnPermission try again error", e);
            }
        }
        if (error) {
            if (vpnPermissionChannel != null) {
                vpnPermissionChannel.offer(false);
            }
            return;
        }
        if (intent == null) {
            if (vpnPermissionChannel != null) {
                vpnPermissionChannel.offer(true);
            }
            return;
        }

        // Request code 1 sends the result to the consent branch of onActivityResult.
        try {
            info("start request permission");
            startActivityForResult(intent, 1);
            AnalyticsEvents.instance.track("vpn_auth_dialog_show", "home", null);
        } catch (ActivityNotFoundException e) {
            logException(getTAG(), e);
            if (vpnPermissionChannel != null) {
                vpnPermissionChannel.offer(false);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // For the network test only an EXTRA_RESULT of RESULT_FIX triggers a fix. A missing extra
        // reads as RESULT_DONE and does nothing; results other than OK are ignored.
        if (requestCode == NetworkTestActivity.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null && intent.getIntExtra(NetworkTestActivity.EXTRA_RESULT,
                        NetworkTestActivity.RESULT_DONE) == NetworkTestActivity.RESULT_FIX) {
                    info("do fix after test");
                    doFixConnection();
                }
            }
            return;
        }
        // Codes other than 1 and REQUEST_CODE belong to the base class.
        if (requestCode != 1) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }
        // Any result other than RESULT_OK, including a dismissed consent screen, sends false, so
        // the model does not wait on the channel forever.
        if (resultCode == Activity.RESULT_OK) {
            info("onActivityResult : " + requestCode);
            if (vpnPermissionChannel != null) {
                vpnPermissionChannel.offer(true);
            }
            AnalyticsEvents.instance.trackAction("vpn_auth_dialog_show",
                    "vpn_auth_confirm", "yes", null);
        } else {
            log("Failed to start AppVpnService");
            if (vpnPermissionChannel != null) {
                vpnPermissionChannel.offer(false);
            }
            AnalyticsEvents.instance.trackAction("vpn_auth_dialog_show",
                    "vpn_auth_confirm", "no", null);
        }
    }

    /**
     * Maps exit codes to user dialogs and analytics. For example, exit 4 shows the connection
     * failed dialog and tracks "revoke", exit 3 shows the server unavailable dialog and tracks
     * "server_establish_error", and any other code shows nothing and tracks nothing.
     */
    private void onConnectionClosed(int exit) {
        if (isFinishing()) return;
        log("onConnectionClosed: " + exit);
        if (exit == 5 || exit == 4) {
            new ConnectErrorDialog(
                    this,
                    getString(com.supervip.vpn.storm.R.string.connection_failed),
                    getString(com.supervip.vpn.storm.R.string.connection_failed_tip),
                    true,
                    true,
                    it -> {
                        // Only a callback value of 0 reconnects; any other value just closes the
                        // dialog.
                        if (it == 0) {
                            doReconnectAfterError();
                        }
                        return Unit.INSTANCE;
                    }
            ).show();
        }
        if (exit == 3) {
            new ConnectErrorDialog(
                    this,
                    getString(com.supervip.vpn.storm.R.string.server_unavailable),
                    getString(com.supervip.vpn.storm.R.string.server_unavailable_tip),
                    true,
                    true,
                    it -> {
                        if (it == 0) {
                            doReconnectAfterError();
                        }
                        return Unit.INSTANCE;
                    }
            ).show();
        }
        String action;
        switch (exit) {
            case 3:
                action = "server_establish_error";
                break;
            case 4:
                action = "revoke";
                break;
            case 5:
                action = "connect_abort";
                break;
            default:
                action = "";
                break;
        }
        // An empty action marks an exit code with no error label, so no event is sent.
        if (action.length() > 0) {
            AnalyticsEvents.instance.track("connection_error", "home", action);
        }
    }

    /**
     * The dialog's show event is tracked on every stop click. Only a confirmed stop plays the
     * disconnect animation; one second after it ends, the connection is stopped and the report
     * screen opens.
     */
    private void onStopClick() {
        new StopConnectDialog(this, it -> {
            if (it) {
                connectAnimHelper.animateDisconnect(() -> {
                    postDelayed(1000L, () -> {
                        getConnectModel().stopConnection();
                        // 手动停止后启动报告页
                        startActivity(new Intent(this, LinkReportActivity.class));
                        return Unit.INSTANCE;
                    });
                    return Unit.INSTANCE;
                });
            }
            AnalyticsEvents.instance.trackAction("stop_dialog", "stop_confirm",
                    it ? "yes" : "no", "free_server_recommend");
            return Unit.INSTANCE;
        }).show();
        AnalyticsEvents.instance.track("stop_dialog", "home", null);
    }

    private ServerInfo currentServer() {
        return getConnectModel().getCurrentServer();
    }

    /**
     * Without a chosen server, the model picks one through autoConnect(false); otherwise it
     * reconnects to the current server.
     */
    private void connectServer() {
        ServerInfo server = getConnectModel().getCurrentServer();
        if (server == null) {
            getConnectModel().autoConnect(false);
        } else {
            getConnectModel().connectServer(server);
        }
    }

    private void updateConnectData(ConnectModel.TrafficStats stats) {
        String upload = NetworkUtils.INSTANCE.formatSpeed(stats.getUploadSpeed());
        String download = NetworkUtils.INSTANCE.formatSpeed(stats.getDownloadSpeed());
        String connectTime = NetworkUtils.INSTANCE.formatDuration(stats.getConnectTime());

        ((TextView) findViewById(R.id.textUploadSpeed)).setText(upload);
        ((TextView) findViewById(R.id.textDownloadSpeed)).setText(download);
        ((TextView) findViewById(R.id.textConnectTime)).setText(connectTime);
    }

    /**
     * Wraps each AppInfo in an AppItem that keeps the info as its payload, sorts the items with
     * SortKeyComparator, and replaces the adapter's data. The full notifyDataSetChanged matches
     * this whole-list replacement.
     */
    private void updateAppInfos(List<PackageUtils.AppInfo> appInfos) {
        info("add app infos " + appInfos.size());
        // collectionSizeOrDefault gives the input size here, so the list is allocated once at its
        // final capacity.
        List<AppListAdapter.AppItem> items =
                new ArrayList<>(CollectionsKt.collectionSizeOrDefault(appInfos, 10));
        for (PackageUtils.AppInfo it : appInfos) {
            items.add(new AppListAdapter.AppItem(it.getName(), it.getIcon(), it));
        }
        List<AppListAdapter.AppItem> newApps =
                CollectionsKt.sortedWith(items, new SortKeyComparator<AppListAdapter.AppItem>());
        getAppAdapter().setData(newApps);
        getAppAdapter().notifyDataSetChanged();
    }

    private void showConnectedAd() {
        if (AdManager.instance.isPlacementReady("connect_finish_after_interstitial")) {
            info("show connect finish after ad");
        } else {
            info("show connect finish ad");
            AdManager.instance.isPlacementReady("connect_finish_interstitial");
        }
        AdManager.instance.checkPlacementIds(
                CollectionsKt.listOf(
                        "connect_finish_after_interstitial",
                        "connect_finish_interstitial"
                )
        );
    }

    /**
     * The header view becomes the adapter's head item. Launches from the recommend area and from
     * the grid both go through onAppClick and differ only in their analytics area.
     */
    private void initAppLayout() {
        getListHeadView().setAppProxyClick(() -> {
            AppProxyActivity.Companion.start(this, AppProxyActivity.SOURCE_APP_LIST);
            AnalyticsEvents.instance.logEvent("navigation_filter_click", "navigation_list");
            return Unit.INSTANCE;
        });
        getListHeadView().setRecommendClick(it -> {
            onAppClick(it);
            AnalyticsEvents.instance.logEvent(
                    "navigation_list_click", "navigation_list",
                    TuplesKt.to("area", "recommend"),
                    TuplesKt.to("pkg_name", it.getPackageName()),
                    TuplesKt.to("app_name", it.getName())
            );
            return Unit.INSTANCE;
        });
        getAppAdapter().setHeadView(getListHeadView());
        getAppAdapter().setItemClick(it -> {
            // Only items whose payload is an AppInfo are launched; other payloads are ignored.
            if (it instanceof PackageUtils.AppInfo) {
                PackageUtils.AppInfo app = (PackageUtils.AppInfo) it;
                onAppClick(app);
                AnalyticsEvents.instance.logEvent(
                        "navigation_list_click", "navigation_list",
                        TuplesKt.to("area", "all_apps"),
                        TuplesKt.to("pkg_name", app.getPackageName()),
                        TuplesKt.to("app_name", app.getName())
                );
            }
            return Unit.INSTANCE;
        });
        RecyclerView appListView = findViewById(R.id.appListView);
        // Five apps per grid row.
        appListView.setLayoutManager(new GridLayoutManager(this, 5));
        appListView.setAdapter(getAppAdapter());

        // The grid stays hidden and disabled until setConnectState applies a Connected state.
        appListView.setVisibility(View.INVISIBLE);
        appListView.setEnabled(false);
    }

    /**
     * The app is launched first and then recorded in the model's recent list by package name.
     */
    private void onAppClick(PackageUtils.AppInfo app) {
        PackageUtils.INSTANCE.startApp(this, app.getPackageName());
        packageModel.addRecentApp(app.getPackageName());
    }

    /**
     * Applies a state to the views and runs transition-only effects by comparing it with
     * connectState. For example, going from Connecting to Connected stops rotation, starts the
     * pulse, plays the connect animation and then two 500 ms delayed ad steps. Applying Connected
     * again only restarts the pulse and placement checks.
     */
    final void setConnectState(ConnectModel.ConnectState state) {
        ConnectModel.ConnectState prevState = connectState;

        info("setConnectState: " + state + " " + prevState);

        // The speed area, connect time and app grid show only when connected, the connect button
        // only when unconnected, and the connecting label only while connecting; the divider is
        // hidden in every state.
        findViewById(R.id.layoutConnectButton).setVisibility(visibility(state.isConnected()));
        findViewById(R.id.layoutSpeed).setVisibility(visibility(state.isConnected()));
        findViewById(R.id.textConnectTime).setVisibility(visibility(state.isConnected()));
        findViewById(R.id.viewDivider).setVisibility(visibility(false));

        RecyclerView appListView = findViewById(R.id.appListView);
        appListView.setVisibility(visibility(state.isConnected()));
        appListView.setEnabled(state.isConnected());

        findViewById(R.id.btnConnect).setVisibility(visibility(state.isUnconnected()));
        findViewById(R.id.textConnecting).setVisibility(visibility(state.isConnecting()));
        ConnectStateView connectStateView = findViewById(R.id.connectStateView);
        // ConnectStateView takes an int code: 0 for Unconnected, 1 for Connecting, 2 for
        // Connected.
        int viewState;
        switch (state) {
            case Unconnected:
                viewState = 0;
                break;
            case Connecting:
                viewState = 1;
                break;
            case Connected:
                viewState = 2;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        connectStateView.setConnectState(viewState);

        // Rotation and the connecting animation start only on a change into Connecting; every
        // other call stops rotation and cancels the animator.
        if (state != prevState && state.isConnecting()) {
            connectStateView.startRotating();
            connectAnimHelper.startConnecting();
        } else {
            connectStateView.stopRotating();
            connectAnimHelper.cancelAnimator();
        }

        if (state.isConnected()) {
            connectStateView.startPulse();
        } else {
            // The server view's progress is reset only when leaving or entering a non-connected
            // state, and the state view's position and scale go back to their defaults so a new
            // animation starts clean.
            if (state != prevState) {
                ((ServerSelectView) findViewById(R.id.serverView)).setProgress(0f);
            }
            connectStateView.setTranslationX(0f);
            connectStateView.setTranslationY(0f);
            connectStateView.setScaleX(1f);
            connectStateView.setScaleY(1f);
            connectStateView.cancelPulse();
        }

        // After the connect animation, the connect ad is shown 500 ms later, then
        // LoadConnectAdTask runs after another 500 ms.
        if (state != prevState && state.isConnected()) {
            log("start connected anim");
            connectAnimHelper.animateConnect(() -> {
                postDelayed(500L, () -> {
                    AdManager.instance.showConnectAd();

                    postDelayed(500L, LoadConnectAdTask.INSTANCE);
                    return Unit.INSTANCE;
                });
                return Unit.INSTANCE;
            });
            AnalyticsEvents.instance.logSingleEvent("navigation_bar");
        }

        // While connected, interstitial placements and the two native ads for the disconnect
        // dialog and link report are prepared ahead of the screens that show them.
        if (state.isConnected()) {
            List<String> placementIds = CollectionsKt.listOf(
                    "disconnect_finish_interstitial",
                    "in_back_home_interstitial",
                    "test_finish_interstitial",
                    "back_app_interstitial"
            );
            AdManager.instance.checkPlacementIds(placementIds);
            log("load native: DISCONNECT_DIALOG_NATIVE");
            NativeAd2.loadNativeAd("disconnect_dialog_native", null);
            log("load native: LINK_REPORT_NATIVE");
            NativeAd2.loadNativeAd("link_report_native", null);
        }
        // Written last so every check above compares with the previous state.
        connectState = state;
    }

    @Override
    public void onBackPressed() {
        backToHome();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the hooks leaves the model without a callback into this destroyed activity.
        getConnectModel().setFetchVpnPermission(null);
        getConnectModel().setOnConnectionClosed(null);
        // Resets the animation helper so no animation keeps running on this screen's views.
        connectAnimHelper.reset();
    }

    private AppListAdapter getAppAdapter() {
        return appAdapterLazy.getValue();
    }

    private ConnectModel getConnectModel() {
        return connectModelLazy.getValue();
    }

    private AppListHeadView getListHeadView() {
        return listHeadViewLazy.getValue();
    }
}
