/*
 * Lazily created singleton over a private SharedPreferences file holding app settings: last
 * version, stored coordinates, several timestamps and a few flags. Writes use apply(), which
 * commits asynchronously. init must run before any accessor.
 */
package xy.ixbero.vvlive.android.prefs;

import android.content.Context;
import android.content.SharedPreferences;

@SuppressWarnings({"JavaDoc", "unused"})
public class ConfPrefs {
    private static class SingletonHolder {
        static final ConfPrefs INSTANCE = new ConfPrefs();
    }
    public static ConfPrefs getInstance(){
        return SingletonHolder.INSTANCE;
    }
    private SharedPreferences prefs;

    private ConfPrefs() {
    }

    // Package-private, so only code in this package, such as PrefsInitializer, can attach the
    // preferences file.
    void init(Context context) {
        prefs = context.getSharedPreferences("conf_new__sp", Context.MODE_PRIVATE);
    }

    public void setLastVersion(int lastVer) {
        prefs.edit().putInt("last_version", lastVer).apply();
    }

    public int getLastVersion() {
        // Yields 0 when no version has been saved.
        return prefs.getInt("last_version", 0);
    }

    public void setLat(String lat) {
        prefs.edit().putString("lat", lat).apply();
    }

    public String getLat() {
        // Latitude and longitude are kept as strings, and each returns null until set.
        return prefs.getString("lat", null);
    }

    public void setLng(String lng) {
        prefs.edit().putString("lng", lng).apply();
    }

    public String getLng() {
        return prefs.getString("lng", null);
    }

    public void setLctime(long lctime) {
        prefs.edit().putLong("lctime", lctime).apply();
    }

    public long getLctime() {
        return prefs.getLong("lctime", 0);
    }

    public void setLastChkUp(long lastChkUp) {
        prefs.edit().putLong("last_chk_up", lastChkUp).apply();
    }

    public long getLastChkUp() {
        return prefs.getLong("last_chk_up", 0);
    }

    // No setter for this key exists here. It reads false unless something else has written it to
    // the same file.
    public boolean isAlwaysHeaderSet() {
        return prefs.getBoolean("always_headerset", false);
    }

    public void setLastChkAct(long lastChkAct) {
        prefs.edit().putLong("last_chk_act", lastChkAct).apply();
    }

    public long getLastChkAct() {
        return prefs.getLong("last_chk_act", 0);
    }

    public void setFkGl(boolean fkGl) {
        prefs.edit().putBoolean("fk_gl", fkGl).apply();
    }

    public boolean isFkGl() {
        return prefs.getBoolean("fk_gl", false);
    }

    public void setShowRecomFollow(boolean is) {
        prefs.edit().putBoolean("show_recom_follow", is).apply();
    }

    public boolean isShowRecomFollow() {
        // Unlike the other flags, this one defaults to true, so the recommendation is shown until
        // it is explicitly set to false.
        return prefs.getBoolean("show_recom_follow", true);
    }
}
