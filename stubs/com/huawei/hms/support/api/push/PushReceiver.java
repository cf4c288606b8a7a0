// Stand-in for Huawei HMS push (com.huawei.hms.support.api.push, not served by any registry):
// PushReceiver, the base of the app's Huawei push receiver. Push delivers nothing by itself: a
// broadcast reaching it is ignored.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
