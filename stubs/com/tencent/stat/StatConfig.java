// Stand-in for Tencent MTA stats (com.tencent.stat, not served by any registry): StatConfig. No
// custom property is ever fetched, so lookups give the default; the install channel is "".
package com.tencent.stat;

import android.content.Context;

public class StatConfig {
    public static void setDebugEnable(boolean enable) {
    }

    public static String getCustomProperty(String key, String defaultValue) {
        return defaultValue;
    }

    public static String getInstallChannel(Context context) {
        return "";
    }
}
