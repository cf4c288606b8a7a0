// Stand-in for the app-info helper of an unserved utility library (lib.core.app.info.AppUtils):
// the app's version code and name, read from the PackageManager. Written from the callers.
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

    /** The installed version name of this app, or "" when the package is not found. */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
