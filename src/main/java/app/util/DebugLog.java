/*
 * Debug-only wrappers around Log and Toast, each gated by DEBUG, which the static block fixes to
 * false, so every logging and toast call returns without output. Messages are passed as Function0
 * so their text is built only when it would actually be shown.
 */
package app.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import kotlin.jvm.functions.Function0;

public final class DebugLog {
    public static final boolean DEBUG;
    public static final DebugLog INSTANCE;

    public final boolean getDebug() {
        return DEBUG;
    }

    public static final void logException(String tag, Throwable throwable) {
        if (DEBUG) {
            // Every method here logs at error level, whatever the kind of message.
            Log.e(tag, "", throwable);
        }

    }

    public static final void showToast(Context context, final Function0<String> getMessage) {
        if (DEBUG) {
            Toast.makeText(context, getMessage.invoke(), Toast.LENGTH_SHORT).show();
        }

    }

    public static final void logMessage(String tag, final Function0<?> getMessage) {
        if (DEBUG) {
            Object message = getMessage.invoke();
            // A null message is logged as an empty string.
            String msg = message != null ? message.toString() : "";
            Log.e(tag, msg);
        }

    }

    public static final void logMessageWithError(String tag, final Function0<String> getMessage, Throwable tr) {
        if (DEBUG) {
            String message = getMessage.invoke();
            String msg = message != null ? message : "";
            Log.e(tag, msg, tr);
        }

    }

    public static final void logError(String tag, Throwable tr) {
        if (DEBUG) {
            Log.e(tag, "", tr);
        }

    }

    static {
        // Being a static final constant, this one value turns all output in the class on or off.
        DEBUG = false;
        INSTANCE = new DebugLog();
    }
}
