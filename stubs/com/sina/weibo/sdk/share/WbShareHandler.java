// Stand-in for the old Weibo SDK share handler com.sina.weibo.sdk.share.WbShareHandler, which the
// served io.github.sinaweibosdk:core:11.11.1 no longer has. There is no Weibo app here, so a share
// goes nowhere (this API reports results only through the Weibo app's reply, which never comes).
package com.sina.weibo.sdk.share;

import android.app.Activity;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    private final Activity activity;
    private boolean registered;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public void registerApp() {
        registered = true;
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
    }
}
