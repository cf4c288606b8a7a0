// Stand-in for the app-info helper of an unserved utility library (lib.core.app.info.AppUtils):
// the app's version code, read from the PackageManager. Written from the callers.
package lib.core.app.info;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {
    /** The installed version code of this app, or 0 when the package is not found. */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
