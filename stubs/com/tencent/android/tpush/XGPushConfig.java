// Stand-in for Tencent XG push (com.tencent.android.tpush, not served by any registry): XGPushConfig.
// Settings are accepted; as nothing registers, there is no token (null).
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {
    public static void setMiPushAppId(Context context, String appId) {
    }

    public static void setMiPushAppKey(Context context, String appKey) {
    }

    public static void enableOtherPush(Context context, boolean enable) {
    }

    public static String getToken(Context context) {
        return null;
    }
}
