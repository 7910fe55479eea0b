/*
 * Collects one disconnect report as key/value pairs in insertion order, expecting eleven distinct
 * keys: u, a, c, tt, d, s, v, p, mt, mr and rt. recordStart must come first because it captures
 * the session id shouldSkip needs. Every other record method except recordProxy is skipped while
 * that id is empty, differs from SessionManager's, or the report is invalid. finish passes the
 * JSON to the callback only when exactly eleven keys are present; otherwise it marks the report
 * invalid.
 */
package app.network.log;

import android.text.TextUtils;

import app.util.DebugLog;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Iterator;

public final class DisconnectBuilder {
    /**
     * put keeps keys distinct, so the size is the number of different keys recorded and the JSON
     * follows first-recorded order.
     */
    public final ArrayList<Entry<String, Object>> entries;
    public final Function1<String, Unit> endCallback;
    /**
     * finish requires entries to hold exactly this many keys.
     */
    public int expectedSize = 11;
    /**
     * Only the constructor sets it true; finish clears it on a wrong key count, after which
     * shouldSkip skips all guarded calls.
     */
    public boolean valid;
    /**
     * Empty until recordStart, which keeps shouldSkip returning true.
     */
    public String sessionId;
    /**
     * Set by recordStart; recordDuration measures d from it.
     */
    public long startTime;
    public String logTag = "DisConnBuilder";

    public DisconnectBuilder(Function1<? super String, Unit> end) {
        this.endCallback = (Function1<String, Unit>) end;
        this.sessionId = "";
        this.entries = new ArrayList<>(this.expectedSize);
        this.valid = true;
    }

    public static final String jsonOf(DisconnectBuilder disconnectBuilder) {
        return disconnectBuilder.toJson();
    }

    public static final class Entry<First, Second> {
        public final First key;
        public Second value;

        public Entry(First key, Second value) {
            this.key = key;
            this.value = value;
        }

        public final First getKey() {
            return key;
        }

        public final Second getValue() {
            return value;
        }

        public final void setValue(Second v) {
            value = v;
        }
    }

    public final boolean shouldSkip() {
        if (TextUtils.isEmpty(sessionId)) {
            return true;
        }
        if (!Intrinsics.areEqual(sessionId, SessionManager.INSTANCE.getSessionId())) {
            return true;
        }
        return !valid;
    }

    public final boolean isValid() {
        return valid;
    }

    /**
     * Writes pairs in list order, Number values bare and all others quoted; with u="ab" then a=3
     * recorded it yields {"u":"ab","a":3}.
     */
    public final String toJson() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        int index = 0;
        for (Entry item : entries) {
            int currentIndex = index;
            index++;
            // currentIndex is negative only if the int counter overflowed, and
            // CollectionsKt.throwIndexOverflow then throws.
            if (currentIndex < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            boolean isNumber = item.getValue() instanceof Number;
            builder.append(currentIndex != 0 ? "," : "");
            builder.append("\"");
            builder.append((String) item.getKey());
            builder.append("\"");
            builder.append(":");
            builder.append(isNumber ? "" : "\"");
            builder.append(item.getValue());
            builder.append(isNumber ? "" : "\"");
        }
        builder.append("}");
        String json = builder.toString();

        DebugLog.logMessage(logTag, () -> "log disconnect overview " + builder);

        return json;
    }

    /**
     * Not guarded by shouldSkip: it always reads the current session id, writes it as u,
     * overwriting any earlier u, and restarts the clock for d. It does not restore valid.
     */
    public final DisconnectBuilder recordStart() {
        sessionId = SessionManager.INSTANCE.getSessionId();
        put("u", sessionId);
        startTime = System.currentTimeMillis();
        return this;
    }

    public final DisconnectBuilder recordAttempt(int attempt) {
        if (shouldSkip()) {
            return this;
        }
        put("a", attempt);
        return this;
    }

    public final DisconnectBuilder recordCode(int code) {
        if (shouldSkip()) {
            return this;
        }
        put("c", code);
        return this;
    }

    /**
     * A null total is written as -1, so tt is still present for finish's key count; mt, mr and rt
     * follow the same rule.
     */
    public final DisconnectBuilder recordTotalTime(Long totalTime) {
        if (shouldSkip()) {
            return this;
        }
        put("tt", totalTime == null ? (Number) Integer.valueOf(-1) : totalTime);
        return this;
    }

    /**
     * d is milliseconds since recordStart.
     */
    public final DisconnectBuilder recordDuration() {
        if (shouldSkip()) {
            return this;
        }
        put("d", System.currentTimeMillis() - startTime);
        return this;
    }

    /**
     * Entries stay in place after success, so calling finish again while the session is unchanged
     * invokes the callback again with the same JSON.
     */
    public final DisconnectBuilder finish() {
        if (shouldSkip()) {
            return this;
        }

        if (entries.size() == expectedSize) {
            endCallback.invoke(toJson());
        } else {
            DebugLog.logMessage(logTag, () -> "map key size is " + entries.size() + " not in a correct state " + toJson());
            valid = false;
        }
        return this;
    }

    public final DisconnectBuilder recordSuccess(int success) {
        if (shouldSkip()) {
            return this;
        }
        put("s", success);
        return this;
    }

    public final DisconnectBuilder recordVersion(int version) {
        if (shouldSkip()) {
            return this;
        }
        put("v", version);
        return this;
    }

    /**
     * Not guarded by shouldSkip, so p is recorded even before recordStart or after the report
     * turns invalid.
     */
    public final DisconnectBuilder recordProxy(boolean proxy) {
        // stored inverted: 0 when proxied, 1 otherwise
        put("p", proxy ? 0 : 1);
        return this;
    }

    public final DisconnectBuilder recordMeanTime(Long meanTime) {
        if (shouldSkip()) {
            return this;
        }
        put("mt", meanTime == null ? (Number) Integer.valueOf(-1) : meanTime);
        return this;
    }

    public final DisconnectBuilder recordMinRtt(Long minRtt) {
        if (shouldSkip()) {
            return this;
        }
        put("mr", minRtt == null ? (Number) Integer.valueOf(-1) : minRtt);
        return this;
    }

    /**
     * Linear search by key: an existing key is updated in place and keeps its position, a new key
     * is appended. Recording c=200 then c=500 leaves one c entry holding 500.
     */
    public final void put(String key, Object value) {
        Entry entry = null;
        Iterator iterator = entries.iterator();
        while (iterator.hasNext()) {
            Object element = iterator.next();
            if (Intrinsics.areEqual((String) ((Entry) element).getKey(), key)) {
                entry = (Entry) element;
                break;
            }
        }
        if (entry == null) {
            entries.add(new Entry<>(key, value));
        } else {
            entry.setValue(value);
        }
    }

    public final DisconnectBuilder recordRtt(Long rtt) {
        if (shouldSkip()) {
            return this;
        }
        put("rt", rtt == null ? (Number) Integer.valueOf(-1) : rtt);
        return this;
    }
}
