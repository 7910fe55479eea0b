/*
 * Lazily creates one process-wide holder for the private preference file "app_memory"; callers
 * reach it through companion.getInstance() and read it through getPreferences().
 */
package app.data.memory;

import android.content.Context;
import android.content.SharedPreferences;

import com.free.vpn.shoora.VpnApplication;

/**
 * Holds the SDK's own preference file. The instance is created on first use, so the application
 * must exist by then.
 */
public final class AppMemory {
    public static final AppMemory.AppMemoryCompanion companion = new AppMemory.AppMemoryCompanion();
    private static AppMemory instance;
    private final SharedPreferences preferences;

    private AppMemory(Context context) {
        this.preferences = context.getSharedPreferences("app_memory", Context.MODE_PRIVATE);
    }

    public final SharedPreferences getPreferences() {
        return preferences;
    }

    public static final class AppMemoryCompanion {
        /**
         * Synchronized, so two first calls racing still create just one instance and one
         * preferences handle.
         */
        public final synchronized AppMemory getInstance() {
            if (instance == null) {
                // Uses the application rather than a caller's context, so the singleton holds no
                // activity.
                instance = new AppMemory(VpnApplication.Companion.getInstance());
            }
            return instance;
        }
    }
}
