// Stand-in for Tencent MTA stats (com.tencent.stat, not served by any registry): StatService. Every
// call is accepted and nothing is recorded or sent.
package com.tencent.stat;

import android.content.Context;
import java.util.Properties;

public class StatService {
    public static void setContext(Context context) {
    }

    public static void startStatService(Context context, String appKey, String sdkVersion) throws MtaSDkException {
    }

    public static void reportException(Context context, Throwable error) {
    }

    public static void trackCustomKVEvent(Context context, String eventId, Properties properties) {
    }

    public static void trackBeginPage(Context context, String pageName) {
    }

    public static void trackEndPage(Context context, String pageName) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
