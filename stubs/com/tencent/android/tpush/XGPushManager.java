// Stand-in for Tencent XG push (com.tencent.android.tpush, not served by any registry): XGPushManager.
// There is no push service here: registering, binding and unbinding an account report a failure to
// the callback (on the main thread) and change nothing.
package com.tencent.android.tpush;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class XGPushManager {
    static final int ERR_UNAVAILABLE = -1;

    public static void registerPush(Context context, XGIOperateCallback callback) {
        unavailable(callback);
    }

    public static void bindAccount(Context context, String account, XGIOperateCallback callback) {
        unavailable(callback);
    }

    public static void delAccount(Context context, String account, XGIOperateCallback callback) {
        unavailable(callback);
    }

    public static void delAllAccount(Context context, XGIOperateCallback callback) {
        unavailable(callback);
    }

    private static void unavailable(final XGIOperateCallback callback) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFail(null, ERR_UNAVAILABLE, "push service not available");
                }
            });
        }
    }
}
