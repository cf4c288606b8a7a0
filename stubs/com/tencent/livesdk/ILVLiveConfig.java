// Stand-in for the Tencent live SDK (com.tencent.livesdk, not served by any registry): ILVLiveConfig,
// which holds the listener told of live messages sent to this user.
package com.tencent.livesdk;

import com.tencent.TIMMessage;
import com.tencent.TIMUserProfile;

public class ILVLiveConfig {
    public interface ILVLiveMsgListener {
        void onNewTextMsg(ILVText<? extends ILVText<?>> text, String senderId, TIMUserProfile profile);

        void onNewCustomMsg(ILVCustomCmd cmd, String senderId, TIMUserProfile profile);

        void onNewOtherMsg(TIMMessage message);
    }

    private ILVLiveMsgListener liveMsgListener;

    public ILVLiveConfig setLiveMsgListener(ILVLiveMsgListener listener) {
        liveMsgListener = listener;
        return this;
    }

    ILVLiveMsgListener getLiveMsgListener() {
        return liveMsgListener;
    }
}
