/*
 * Gets the Play install referrer once and publishes it as a key/value map on referrerLiveData.
 * fetchReferrer starts a coroutine on the IO dispatcher in GlobalScope; if AppPreferences already
 * holds a referrer it is parsed and posted directly, otherwise an InstallReferrerClient connects
 * and its listener reads, saves and posts the referrer and then ends the connection. The single
 * instance comes from companion.getInstance, which creates it under a lock on the class.
 */
package app.install;

import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import app.util.DebugLog;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

import java.util.HashMap;
import java.util.List;

public final class InstallReferrerRepository {

    private static InstallReferrerRepository instance = null;
    public static final Companion companion;
    private static String TAG;

    // 定义Helper类
    public static final class Companion {
        public Companion() {
        }

        /**
         * 获取Tag
         */
        public final String getTag() {
            return InstallReferrerRepository.TAG;
        }

        /**
         * 获得当前实例
         */
        public final InstallReferrerRepository getInstance() {
            if (InstallReferrerRepository.instance == null) {
                synchronized (InstallReferrerRepository.class) {
                    // 双重检来解决多线程同步的问题
                    if (InstallReferrerRepository.instance == null) {
                        // 实例化对象
                        InstallReferrerRepository.instance = new InstallReferrerRepository();
                    }
                }
            } else {
                // 直接返回实例
                return InstallReferrerRepository.instance;
            }
            return InstallReferrerRepository.instance;
        }
    }

    /**
     * Shared by the fetch task, which creates and connects it, and the listener, which reads from
     * it and ends the connection.
     */
    private InstallReferrerClient referrerClient;
    private ReferrerStateListener listener = new ReferrerStateListener();

    /**
     * Returns at once; results arrive only through postValue on referrerLiveData, from a
     * background thread.
     */
    public final void fetchReferrer(final Context context) {
        // Coroutine body: create and invoke are the entry points the coroutine machinery calls,
        // and invokeSuspend holds the work, which never suspends and so runs straight through.
        final class FetchReferrerTask extends SuspendLambda implements Function2<Object, Object, Object> {
            FetchReferrerTask(Continuation completion) {
                super(2, completion);
            }

            @Override
            public final Continuation<Unit> create(Object value, Continuation<?> completion) {
                return (Continuation) new FetchReferrerTask(completion);
            }

            @Override
            public final Object invoke(Object value, Object completion) {
                return ((FetchReferrerTask) (Object) create(value, (Continuation<?>) completion)).invokeSuspend(Unit.INSTANCE);
            }

            @Override
            public final Object invokeSuspend(Object result) {
                String referrer = AppPreferences.INSTANCE.getInstallReferrer();
                // TextUtils.isEmpty treats null and "" alike, so an empty stored value also leads
                // to a fresh query.
                if (!TextUtils.isEmpty(referrer)) {
                    referrerLiveData.postValue(parseReferrer(referrer));
                } else {
                    // startConnection is asynchronous; the outcome reaches ReferrerStateListener,
                    // not this task.
                    referrerClient = InstallReferrerClient.newBuilder(context).build();

                    try {
                        InstallReferrerClient client = referrerClient;
                        if (client != null) {
                            client.startConnection(listener);
                        }
                    } catch (Exception e) {
                        // A failure is only logged, and nothing is posted for that fetch.
                        DebugLog.logError(companion.getTag(), e);
                    }
                }

                return Unit.INSTANCE;
            }
        }
        BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT, new FetchReferrerTask(null));
    }

    private final MutableLiveData<HashMap<String, String>> referrerLiveData = new MutableLiveData<>();

    /**
     * Splits on "&" and then "=", keeping a pair only when there are exactly two non-empty parts;
     * values are not URL-decoded. "utm_source=ads&x=&a=b=c" yields only {utm_source=ads}: "x=" has
     * an empty value and "a=b=c" has three parts. A repeated key keeps its last value.
     */
    public final HashMap<String, String> parseReferrer(String referrer) {
        HashMap<String, String> referrerMap = new HashMap<>();

        // A null referrer produces an empty map, which is still logged and returned.
        if (referrer != null) {
            List<String> params = StringsKt.split(referrer, new String[]{"&"}, false, 0);

            for (String it : params) {
                List<String> partsList = StringsKt.split(it, new String[]{"="}, false, 0);
                if (partsList.size() == 2 && partsList.get(0).length() > 0 && partsList.get(1).length() > 0) {
                    referrerMap.put(partsList.get(0), partsList.get(1));
                }
            }
        }

        DebugLog.logMessage(TAG, new ReferrerMapLog(referrerMap));
        return referrerMap;
    }

    static {
        companion = new InstallReferrerRepository.Companion();
        TAG = "InstallReferrerRepository";
    }

    private final class ReferrerStateListener implements InstallReferrerStateListener {
        @Override
        public void onInstallReferrerServiceDisconnected() {
        }

        @Override
        public void onInstallReferrerSetupFinished(int responseCode) {
            DebugLog.logMessage(InstallReferrerRepository.companion.getTag(), new ReferrerCodeLog(responseCode));
            // Only an OK code reads the referrer; any other code goes straight to ending the
            // connection.
            if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                try {
                    InstallReferrerClient client = referrerClient;
                    ReferrerDetails details = client != null ? client.getInstallReferrer() : null;
                    String installReferrer = details != null ? details.getInstallReferrer() : null;
                    if (!TextUtils.isEmpty(installReferrer)) {
                        // Saved before posting, so a later fetchReferrer takes the stored path and
                        // does not reconnect.
                        AppPreferences.INSTANCE.setInstallReferrer(installReferrer);
                        HashMap<String, String> map = parseReferrer(installReferrer);
                        referrerLiveData.postValue(map);
                    }
                } catch (Exception e) {
                    DebugLog.logError(InstallReferrerRepository.companion.getTag(), e);
                }
            }

            // The connection is closed after any result, and after the read attempt whether or not
            // a referrer came back.
            if (referrerClient != null) {
                referrerClient.endConnection();
            }
        }

        final class ReferrerCodeLog extends Lambda implements Function0 {
            final int code;

            ReferrerCodeLog(int code) {
                super(0);
                this.code = code;
            }

            @Override
            public Object invoke() {
                return "install referrer code=" + code;
            }
        }
    }

    private static final class ReferrerMapLog extends Lambda implements Function0 {
        final HashMap map;

        ReferrerMapLog(HashMap map) {
            super(0);
            this.map = map;
        }

        @Override
        public Object invoke() {
            return "utm_source " + String.valueOf(this.map);
        }
    }
}
