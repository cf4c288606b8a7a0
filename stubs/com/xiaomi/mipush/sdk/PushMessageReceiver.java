// Stand-in for Xiaomi push (com.xiaomi.mipush.sdk, not served by any registry): PushMessageReceiver,
// the base of the app's Xiaomi push receiver. Push delivers nothing by itself: a broadcast reaching
// it is ignored.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
