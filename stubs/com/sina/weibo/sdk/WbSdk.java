// Stand-in for the old Weibo SDK entry point com.sina.weibo.sdk.WbSdk, which the served
// io.github.sinaweibosdk:core:11.11.1 no longer has. It keeps the installed AuthInfo.
package com.sina.weibo.sdk;

import android.content.Context;
import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {
    private static AuthInfo authInfo;

    public static void install(Context context, AuthInfo info) {
        authInfo = info;
    }

    public static AuthInfo getAuthInfo() {
        return authInfo;
    }
}
