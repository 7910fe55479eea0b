/*
 * Collects one connection report as ten fixed keys (u, a, v, c, p, t, r, s, d, n), each kept in
 * its own slot of a ten-element array chosen by keyIndex. startConnection must run first: it
 * copies the current session id from SessionManager, and every record method is skipped by
 * shouldSkip until that id is set, once it no longer matches the current session, or after the
 * report turns invalid. finish hands the JSON built by toJson to the callback only when all ten
 * slots are filled; invalidate drops the slots entirely.
 */
package app.network.log;

import android.text.TextUtils;

import app.util.DebugLog;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.Unit;
import kotlin.collections.IntIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ConnectionOverviewLog {
    /**
     * Receives the finished JSON from finish, and only when every slot is filled.
     */
    public final Function1<String, Unit> endCallback;

    /**
     * Captured by startConnection; while it is empty shouldSkip returns true, so every record
     * method does nothing.
     */
    public String sessionId;
    /**
     * Keeps startConnection from running twice; cleared by finish and required by invalidate.
     */
    public boolean started;
    /**
     * Only the constructor sets it true; finish on an incomplete report and invalidate set it
     * false, after which shouldSkip skips all guarded calls.
     */
    public boolean valid;
    /**
     * Set by startConnection; recordElapsed measures t from it.
     */
    public long startTime;
    /**
     * Slot i always holds the key keyIndex maps to i; becomes null after clearEntries, after which
     * put stores nothing and finish cannot succeed.
     */
    public Entry<String, Object>[] entries;
    /**
     * Must equal the number of keys keyIndex maps, since it sizes the array, bounds clearEntries
     * and is the filled count finish requires.
     */
    public int mapSize = 10;
    /**
     * Next value logRetry writes as r: it starts at 1 and grows by one per call, so the third call
     * writes r=3.
     */
    public int retryCount = 1;
    public String logTag = "ConnOverview";

    public ConnectionOverviewLog(Function1<? super String, Unit> end) {
        this.endCallback = (Function1<String, Unit>) end;
        this.sessionId = "";
        this.entries = new Entry[mapSize];
        this.valid = true;
    }

    public static final String jsonOf(ConnectionOverviewLog connectionOverviewLog) {
        return connectionOverviewLog.toJson();
    }

    /**
     * Mutable key/value pair for one slot; put updates the value in place when a key is recorded
     * again.
     */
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

    public final boolean isValid() {
        return valid;
    }

    /**
     * Walks every slot in key order, writing Number values bare and all others in quotes, with a
     * comma before every pair but the first; an empty slot is written as "null":"null". With
     * u="ab12" and a=2 it begins {"u":"ab12","a":2.
     */
    public final String toJson() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        if (entries != null) {
            int index = 0;
            for (Entry entry : entries) {
                boolean isNumber = (entry != null ? entry.getValue() : null) instanceof Number;
                builder.append(index != 0 ? "," : "");
                builder.append("\"");
                builder.append(entry != null ? (String) entry.getKey() : null);
                builder.append("\"");
                builder.append(":");
                builder.append(isNumber ? "" : "\"");
                builder.append(entry != null ? entry.getValue() : null);
                builder.append(isNumber ? "" : "\"");
                index++;
            }
        }
        builder.append("}");
        String json = builder.toString();

        DebugLog.logMessage(logTag, () -> "log connection overview " + builder);
        return json;
    }

    /**
     * While started is true it returns at once; otherwise it stores the session id as u and starts
     * the clock for t. It resets neither valid nor the slots.
     */
    public final ConnectionOverviewLog startConnection() {
        if (started && shouldSkip()) {
            return this;
        }
        if (started) {
            return this;
        }
        sessionId = SessionManager.INSTANCE.getSessionId();
        put("u", sessionId);
        started = true;
        startTime = System.currentTimeMillis();
        DebugLog.logMessage(logTag, () -> "log connection overview u=" + sessionId);
        return this;
    }

    /**
     * Writes the count before incrementing, so repeated calls overwrite r with 1, 2, 3 and the
     * report keeps the last.
     */
    public final ConnectionOverviewLog logRetry() {
        if (shouldSkip()) {
            return this;
        }
        put("r", retryCount);
        DebugLog.logMessage(logTag, () -> "log connection overview r=" + retryCount);
        retryCount += 1;
        return this;
    }

    public final ConnectionOverviewLog recordAttempt(int attempt) {
        if (shouldSkip()) {
            return this;
        }
        put("a", Integer.valueOf(attempt));
        DebugLog.logMessage(logTag, new ConnOverviewAttemptLog(attempt));
        return this;
    }

    public final ConnectionOverviewLog recordCode(int code) {
        if (shouldSkip()) {
            return this;
        }
        put("c", code);
        DebugLog.logMessage(logTag, new ConnOverviewCodeLog(code));
        return this;
    }

    /**
     * Counts slots holding a key. With all mapSize filled it sends toJson to endCallback and
     * clears started, leaving valid true and the slots in place. Any gap marks the report invalid,
     * and since only the constructor sets valid, later record and finish calls on this object are
     * skipped.
     */
    public final ConnectionOverviewLog finish() {
        if (shouldSkip()) {
            return this;
        }

        if (entries != null) {
            List<Entry<String, Object>> array = new ArrayList<>();
            for (Entry item : entries) {
                if ((item != null ? (String) item.getKey() : null) != null) {
                    array.add(item);
                }
            }
            // every slot filled: hand the report over
            if (array.size() == mapSize) {
                endCallback.invoke(toJson());
                started = false;
                return this;
            }
        }

        DebugLog.logMessage(logTag, () -> "log connection overview map key size is "
                + (entries != null ? Integer.valueOf(entries.length) : null)
                + " not in a correct state " + toJson());
        valid = false;
        started = false;
        return this;
    }

    /**
     * Does nothing before startConnection; afterwards marks the report invalid and drops the slot
     * array.
     */
    public final void invalidate() {
        if (!started) {
            return;
        }
        valid = false;
        clearEntries();
    }

    /**
     * Skips when no session was captured, when SessionManager now holds a different session id, or
     * when the report was marked invalid.
     */
    public final boolean shouldSkip() {
        if (TextUtils.isEmpty(sessionId)) {
            return true;
        }
        if (!Intrinsics.areEqual(sessionId, SessionManager.INSTANCE.getSessionId())) {
            return true;
        }
        return !valid;
    }

    /**
     * Nulls each slot from 0 to mapSize-1, then drops the array itself.
     */
    public final void clearEntries() {
        Iterator iterator = RangesKt.until(0, mapSize).iterator();
        while (iterator.hasNext()) {
            int index = ((IntIterator) iterator).nextInt();
            if (entries != null) {
                entries[index] = null;
            }
        }
        entries = null;
    }

    /**
     * t is milliseconds since startConnection; the log message reads the clock again, so it can
     * differ slightly from the stored value.
     */
    public final ConnectionOverviewLog recordElapsed() {
        if (shouldSkip()) {
            return this;
        }
        put("t", System.currentTimeMillis() - startTime);
        DebugLog.logMessage(logTag, () -> "log connection overview t=" + (System.currentTimeMillis() - startTime));
        return this;
    }

    public final ConnectionOverviewLog recordVersion(int version) {
        if (shouldSkip()) {
            return this;
        }
        put("v", version);
        DebugLog.logMessage(logTag, new ConnOverviewVersionLog(version));
        return this;
    }

    /**
     * Stored as the Number 1 or 0, so s is written unquoted in the JSON.
     */
    public final ConnectionOverviewLog recordSuccess(boolean success) {
        if (shouldSkip()) {
            return this;
        }
        int s = success ? 1 : 0;
        put("s", s);
        DebugLog.logMessage(logTag, new ConnOverviewSuccessLog(success));
        return this;
    }

    // u,a,v,c,p,t,r,s,d,n
    public final int keyIndex(String key) {
        // The returned position fixes both the slot and the JSON field order; any key outside
        // these ten throws IllegalArgumentException.
        switch (key) {
            case "u":
                return 0;
            case "a":
                return 1;
            case "v":
                return 2;
            case "c":
                return 3;
            case "p":
                return 4;
            case "t":
                return 5;
            case "r":
                return 6;
            case "s":
                return 7;
            case "d":
                return 8;
            case "n":
                return 9;
            default:
                throw new IllegalArgumentException("log connection can not find the mapping index of the key exception!");
        }
    }

    public final ConnectionOverviewLog recordNetwork(int network) {
        if (shouldSkip()) {
            return this;
        }
        put("n", network);
        DebugLog.logMessage(logTag, new ConnOverviewNetworkLog(network));
        return this;
    }

    public final ConnectionOverviewLog recordDuration(long duration) {
        if (shouldSkip()) {
            return this;
        }
        put("d", duration);
        DebugLog.logMessage(logTag, new ConnOverviewDurationLog(duration));
        return this;
    }

    public final ConnectionOverviewLog recordProxy(boolean proxy) {
        if (shouldSkip()) {
            return this;
        }
        // stored inverted: 0 when proxied, 1 otherwise
        int p = proxy ? 0 : 1;
        put("p", p);
        DebugLog.logMessage(logTag, new ConnOverviewProxyLog(proxy));
        return this;
    }

    /**
     * Overwrites the value when a slot already holds this key, otherwise places a new Entry at
     * keyIndex(key); with entries null it stores nothing. put("c", 404) after put("c", 200) leaves
     * c=404.
     */
    public final void put(String key, Object value) {
        Entry entry = null;
        if (entries != null) {
            for (Entry item : entries) {
                if (Intrinsics.areEqual(item != null ? (String) item.getKey() : null, key)) {
                    entry = item;
                    break;
                }
            }
        }
        if (entry != null) {
            entry.setValue(value);
        }
        if (entry == null) {
            if (entries != null) {
                entries[keyIndex(key)] = new Entry<>(key, value);
            }
        }
    }
}
