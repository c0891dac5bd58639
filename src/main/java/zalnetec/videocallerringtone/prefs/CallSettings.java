/*
 * Wraps one private preferences file with a getter and a setter per key. Each setter writes with
 * apply, which updates the in-memory values at once, so a read just after a write in this process
 * sees the new value. The defaults decide first-run behaviour: no permissions, caller id off, no
 * photo, and the first bundled video.
 */
package zalnetec.videocallerringtone.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The caller screen's settings, kept in SharedPreferences: permissions already granted, the
 * caller-id switch, the caller photo (an encoded bitmap) and the video shown on a call.
 */
public class CallSettings {
    private final SharedPreferences prefs;

    private CallSettings(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("call_settings", Context.MODE_PRIVATE);
    }

    /** Every instance reads and writes the same preferences file. */
    public static CallSettings getInstance(Context context) {
        return new CallSettings(context);
    }

    public void setAllPermissions(boolean granted) {
        prefs.edit().putBoolean("all_permissions", granted).apply();
    }

    public boolean hasPermissions() {
        return prefs.getBoolean("all_permissions", false);
    }

    public void setContactsPermission(boolean granted) {
        prefs.edit().putBoolean("contacts_permission", granted).apply();
    }

    public void setCallerIdEnabled(boolean enabled) {
        prefs.edit().putBoolean("caller_id", enabled).apply();
    }

    public boolean isCallerIdEnabled() {
        return prefs.getBoolean("caller_id", false);
    }

    public void setSaveMode(int saveMode) {
        prefs.edit().putInt("save_mode", saveMode).apply();
    }

    public void setPhoto(String photo) {
        prefs.edit().putString("caller_photo", photo).apply();
    }

    public String getCallerPhoto() {
        // Null means no caller photo has been stored. Otherwise the string holds an encoded
        // bitmap.
        return prefs.getString("caller_photo", null);
    }

    public void setDefaultVideo(boolean defaultVideo) {
        prefs.edit().putBoolean("default_video", defaultVideo).apply();
    }

    public boolean isDefaultVideo() {
        // Defaults to true, so before any choice is made a bundled video is used rather than a
        // path.
        return prefs.getBoolean("default_video", true);
    }

    public void setVideoIndex(int index) {
        prefs.edit().putInt("video_index", index).apply();
    }

    public int getVideoIndex() {
        // Index into the bundled video list. The default 0 selects the first video.
        return prefs.getInt("video_index", 0);
    }

    public void setVideoPath(String path) {
        prefs.edit().putString("video_path", path).apply();
    }

    public String getVideoPath() {
        // Stays null until a gallery path is saved. It is paired with isDefaultVideo being false.
        return prefs.getString("video_path", null);
    }
}
