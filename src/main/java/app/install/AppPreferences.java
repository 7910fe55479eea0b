/*
 * Persists app settings and cached server data in the shared preferences object that AppMemory
 * holds, reached through the singleton INSTANCE. Objects are turned to and from JSON with the
 * configured Gson from GsonProvider, so every cached AllServers2 read passes through its
 * ServersDeserializer. The server cache and ping results are stored with a timestamp, and
 * isServersCacheExpired and getPingStatus compare that timestamp against fixed lifetimes. Every
 * write uses apply, which updates the in-memory values at once and writes to disk in the
 * background.
 */
package app.install;

import android.content.SharedPreferences;

import app.data.memory.AppMemory;
import app.util.DebugLog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miderex.core.model.Proxy;
import com.miderex.sdk.connection.model.AllServers2;
import com.miderex.sdk.connection.model.CityWithOneServerVo;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public final class AppPreferences {
    public static final AppPreferences INSTANCE;
    /**
     * Lifetime of a stored ping result, set to 600000 ms (ten minutes) in the static block and
     * checked by getPingStatus.
     */
    public static final int CACHE_TTL_MILLIS;

    /**
     * Gson type tokens capture generic types for fromJson and toJson; the read and write tokens
     * for the same type are separate classes but resolve to the same Type.
     */
    private static final class AllServersCacheTypeToken extends TypeToken<AllServers2> {
    }

    private static final class CityServerTypeToken extends TypeToken<CityWithOneServerVo> {
    }

    private static final class MccMapReadToken extends TypeToken<HashMap<String, List<? extends Integer>>> {
    }

    private static final class AppListReadToken extends TypeToken<List<? extends String>> {
    }

    private static final class MccMapWriteToken extends TypeToken<HashMap<String, List<? extends Integer>>> {
    }

    private static final class AppListWriteToken extends TypeToken<List<? extends String>> {
    }

    /**
     * Builds the log text lazily: DebugLog.logMessage invokes it only when DEBUG is set, so the
     * map is not turned into a string otherwise.
     */
    public static final class MccListLog extends Lambda implements Function0 {
        final HashMap map;

        MccListLog(HashMap map) {
            super(0);
            this.map = map;
        }

        @Override
        public Object invoke() {
            return "last mcc list is = " + String.valueOf(this.map);
        }
    }

    private AppPreferences() {
    }

    /**
     * Returns null when nothing was cached; otherwise parsing uses the configured Gson, so the
     * ServersDeserializer registered there runs on every read.
     */
    public final AllServers2 getAllServers() {
        String stored = AppMemory.companion.getInstance().getPreferences().getString("allServers2", null);
        if (stored == null) {
            return null;
        } else {
            Gson gson = GsonProvider.companion.getGson();
            Type type = new AppPreferences.AllServersCacheTypeToken().getType();
            return gson.fromJson(stored, type);
        }
    }

    public final void setAllServers(AllServers2 allServers) {
        // The JSON and its timestamp go through two separate editors and two apply calls;
        // isServersCacheExpired reads only the timestamp key.
        AppMemory.companion.getInstance().getPreferences().edit().putString("allServers2", GsonProvider.companion.getGson().toJson(allServers)).apply();
        SharedPreferences.Editor editor = AppMemory.companion.getInstance().getPreferences().edit();
        // Date.getTime is epoch milliseconds whatever the calendar's zone, so the UTC calendar
        // does not change the stored value.
        Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        editor.putLong("cacheAllServersUpdateTime2", utcCalendar.getTime().getTime()).apply();
    }

    public final CityWithOneServerVo getUserSelectServer() {
        String stored = AppMemory.companion.getInstance().getPreferences().getString("UserSelectServer2", null);
        if (stored == null) {
            return null;
        } else {
            Gson gson = GsonProvider.companion.getGson();
            Type type = new AppPreferences.CityServerTypeToken().getType();
            return gson.fromJson(stored, type);
        }
    }

    public final void setUserSelectServer(CityWithOneServerVo vo) {
        AppMemory.companion.getInstance().getPreferences().edit().putString("UserSelectServer2", GsonProvider.companion.getGson().toJson(vo)).apply();
    }

    public final String getInstallReferrer() {
        return AppMemory.companion.getInstance().getPreferences().getString("installReferrer", null);
    }

    public final void setInstallReferrer(String installReferrer) {
        AppMemory.companion.getInstance().getPreferences().edit().putString("installReferrer", installReferrer).apply();
    }

    /**
     * The stored int is inverted: 0, which is also the default for a missing key, means enabled, 1
     * means disabled, and any other value counts as enabled; a fresh install therefore reports
     * true.
     */
    public final boolean isNotificationEnabled() {
        int stored = AppMemory.companion.getInstance().getPreferences().getInt("enableNotification", 0);
        boolean enabled;
        if (stored != 0) {
            if (stored == 1) {
                enabled = false;
            } else {
                enabled = true;
            }
        } else {
            enabled = true;
        }

        return enabled;
    }

    public final void setNotificationEnabled(boolean enable) {
        // stored as 0 when enabled, 1 when disabled
        int value;
        if (enable) {
            value = 0;
        } else {
            value = 1;
        }

        AppMemory.companion.getInstance().getPreferences().edit().putInt("enableNotification", value).apply();
    }

    public final boolean isDaemonNotificationEnabled() {
        // Reports true until a value has been written.
        return AppMemory.companion.getInstance().getPreferences().getBoolean("daemonNotification", true);
    }

    public final void setDaemonNotificationEnabled(boolean enable) {
        AppMemory.companion.getInstance().getPreferences().edit().putBoolean("daemonNotification", enable).apply();
    }

    public final String getUuid() {
        return AppMemory.companion.getInstance().getPreferences().getString("uuid", null);
    }

    public final void setUuid(String uuid) {
        AppMemory.companion.getInstance().getPreferences().edit().putString("uuid", uuid).apply();
    }

    /**
     * The cache counts as expired when no timestamp was ever written (0) or more than 1800000 ms
     * (30 minutes) have passed; updated at time T, it is still fresh at T+1800000 and expired at
     * T+1800001.
     */
    public final boolean isServersCacheExpired() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Date now = calendar.getTime();
        long currentTime = now.getTime();
        long updateTime = AppMemory.companion.getInstance().getPreferences().getLong("cacheAllServersUpdateTime2", 0L);
        return updateTime == 0L || updateTime + 1800000L < currentTime;
    }

    /**
     * Each ping uses two keys, key for the status and key+"LastPingTime" for when it was recorded;
     * the status is returned only if that time exists and is at most CACHE_TTL_MILLIS old,
     * otherwise -100. A result recorded 5 minutes ago is returned, one from 11 minutes ago gives
     * -100.
     */
    public final int getPingStatus(String key) {
        int status = AppMemory.companion.getInstance().getPreferences().getInt(key, -1);
        long lastPingTime = AppMemory.companion.getInstance().getPreferences().getLong(key + "LastPingTime", -1L);
        return lastPingTime != -1L && System.currentTimeMillis() - lastPingTime <= CACHE_TTL_MILLIS ? status : -100;
    }

    /**
     * Status and time are written by separate editors, status first; getPingStatus needs both keys
     * to return the status.
     */
    public final void recordPing(String key, int status) {
        AppMemory.companion.getInstance().getPreferences().edit().putInt(key, status).apply();
        AppMemory.companion.getInstance().getPreferences().edit().putLong(key + "LastPingTime", System.currentTimeMillis()).apply();
    }

    /**
     * When the key is missing the JSON is null and Gson's fromJson returns null, so callers get
     * null rather than an empty list.
     */
    public final List<String> getLastNotUsingProxyApps() {
        Gson gson = GsonProvider.companion.getGson();
        String json = AppMemory.companion.getInstance().getPreferences().getString("LastNotUsingProxyApps", null);
        Type type = new AppPreferences.AppListReadToken().getType();
        return gson.fromJson(json, type);
    }

    public final void setLastNotUsingProxyApps(List<String> apps) {
        String json = GsonProvider.companion.getGson().toJson(apps, (new AppPreferences.AppListWriteToken()).getType());
        AppMemory.companion.getInstance().getPreferences().edit().putString("LastNotUsingProxyApps", json).apply();
    }

    public final HashMap<String, List<Integer>> getLastMccList() {
        Gson gson = GsonProvider.companion.getGson();
        String json = AppMemory.companion.getInstance().getPreferences().getString("LastMccList", null);
        Type type = new AppPreferences.MccMapReadToken().getType();
        return gson.fromJson(json, type);
    }

    /**
     * A null or empty map is ignored and the previously stored list stays in place, so this method
     * cannot clear the key.
     */
    public final void setLastMccList(final HashMap<String, List<Integer>> mccList) {
        if (mccList != null) {
            if (!mccList.isEmpty()) {
                String json = GsonProvider.companion.getGson().toJson(mccList, (new AppPreferences.MccMapWriteToken()).getType());
                DebugLog.logMessage("LastMccList", new MccListLog(mccList));
                AppMemory.companion.getInstance().getPreferences().edit().putString("LastMccList", json).apply();
                return;
            }
        }

    }

    public final void setUserSelectProxy(Proxy selectedProxy) {
        AppMemory.companion.getInstance().getPreferences().edit().putString("UserSelectProxy", GsonProvider.companion.getGson().toJson(selectedProxy)).apply();
    }

    public final void setAssetUpdateTime(long timeStamp) {
        AppMemory.companion.getInstance().getPreferences().edit().putLong("AssetUpdateTime", timeStamp).apply();
    }

    /**
     * Returns -1 when no asset update time was ever stored.
     */
    public final long getAssetUpdateTime() {
        return AppMemory.companion.getInstance().getPreferences().getLong("AssetUpdateTime", -1L);
    }

    static {
        // Runs once when the class loads, creating the singleton and fixing the ping lifetime.
        INSTANCE = new AppPreferences();
        CACHE_TTL_MILLIS = 600000;
    }
}
