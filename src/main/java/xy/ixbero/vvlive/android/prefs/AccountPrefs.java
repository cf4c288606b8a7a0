/*
 * Lazily created singleton that keeps the account token and its refresh time in a private
 * SharedPreferences file. init must run before any getter or setter.
 */
package xy.ixbero.vvlive.android.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class AccountPrefs {
    private static class SingletonHolder {
        static final AccountPrefs INSTANCE = new AccountPrefs();
    }
    public static AccountPrefs getInstance(){
        return SingletonHolder.INSTANCE;
    }
    private SharedPreferences prefs;

    /**
     * Until this runs, prefs is null and every accessor below throws a NullPointerException.
     */
    void init(Context context) {
        prefs = context.getSharedPreferences("account__sp", Context.MODE_PRIVATE);
    }

    private AccountPrefs() {
    }

    public void setToken(String token) {
        prefs.edit().putString("token", token).apply();
    }

    public String getToken() {
        return prefs.getString("token", null);
    }

    public void setTokenRefreshTime(long time) {
        prefs.edit().putLong("token_refresh_time", time).apply();
    }

    public long getTokenRefreshTime() {
        // Returns 0 when no refresh time has been stored.
        return prefs.getLong("token_refresh_time", 0);
    }
}
