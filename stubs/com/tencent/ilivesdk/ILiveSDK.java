// Stand-in for the Tencent iLive SDK (com.tencent.ilivesdk, not served by any registry): ILiveSDK,
// the entry point holding the app ids and the AV context (whose controls keep state, no media).
package com.tencent.ilivesdk;

import android.content.Context;
import com.tencent.av.sdk.AVAudioCtrl;
import com.tencent.av.sdk.AVContext;
import com.tencent.av.sdk.AVVideoCtrl;

public class ILiveSDK {
    private static final ILiveSDK instance = new ILiveSDK();

    private final AVContext avContext = new AVContext();
    private Context appContext;
    private int appId;
    private int accountType;

    public static ILiveSDK getInstance() {
        return instance;
    }

    public void initSdk(Context context, int appId, int accountType) {
        this.appContext = context.getApplicationContext();
        this.appId = appId;
        this.accountType = accountType;
    }

    public AVContext getAvContext() {
        return avContext;
    }

    public AVAudioCtrl getAvAudioCtrl() {
        return avContext.getAudioCtrl();
    }

    public AVVideoCtrl getAvVideoCtrl() {
        return avContext.getVideoCtrl();
    }
}
