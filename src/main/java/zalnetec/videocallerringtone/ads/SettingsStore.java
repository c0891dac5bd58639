/*
 * Wraps a private preferences file for ad settings. Each getInstance makes a new wrapper over the
 * same file, and the plugin flag is written in the background with apply.
 */
package zalnetec.videocallerringtone.ads;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Ad settings reported by the ads server, kept in SharedPreferences.
 */
public class SettingsStore {
    private final SharedPreferences prefs;

    private SettingsStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("ad_settings", Context.MODE_PRIVATE);
    }

    public static SettingsStore getInstance(Context context) {
        return new SettingsStore(context);
    }

    public void setPluginEnabled(boolean enabled) {
        prefs.edit().putBoolean("plugin_enabled", enabled).apply();
    }
}
