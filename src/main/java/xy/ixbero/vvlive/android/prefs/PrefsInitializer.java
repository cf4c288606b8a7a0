/*
 * Attaches both preference singletons to the context's SharedPreferences. This must run before
 * either is read or written.
 */
package xy.ixbero.vvlive.android.prefs;

import android.content.Context;

public final class PrefsInitializer {
    public static void init(Context context){
        ConfPrefs.getInstance().init(context);
        AccountPrefs.getInstance().init(context);
    }
}
