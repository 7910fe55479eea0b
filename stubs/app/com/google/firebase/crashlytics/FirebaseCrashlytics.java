// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics is not available
// here). It sends nothing: it keeps the custom keys, log lines and recorded exceptions in memory so a run
// can read them back.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, Object> customKeys = new LinkedHashMap<>();
    private final List<String> logs = new ArrayList<>();
    private final List<Throwable> recordedExceptions = new ArrayList<>();
    private boolean collectionEnabled;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCustomKey(String key, boolean value) {
        customKeys.put(key, value);
    }

    /**
     * Kept only in this field; the SDK stores it so it lasts across launches.
     */
    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /**
     * A null is kept like any throwable; the SDK ignores a null one.
     */
    public synchronized void recordException(Throwable throwable) {
        recordedExceptions.add(throwable);
    }

    public synchronized void log(String message) {
        logs.add(message);
    }

    public synchronized Map<String, Object> getCustomKeys() {
        return new LinkedHashMap<>(customKeys);
    }

    public synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }

    public synchronized List<Throwable> getRecordedExceptions() {
        return new ArrayList<>(recordedExceptions);
    }

    public synchronized boolean isCrashlyticsCollectionEnabled() {
        return collectionEnabled;
    }
}
