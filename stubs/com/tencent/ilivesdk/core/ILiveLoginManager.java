// Stand-in for the Tencent iLive SDK (com.tencent.ilivesdk, not served by any registry):
// ILiveLoginManager. Login takes any non-empty user id (the signature is not checked) and logs the
// in-memory IM (com.tencent.TIMManager stand-in) in as that user; logout leaves the room and IM.
// Results come on the main thread. forceOffline is the IM's report that the account logged in elsewhere
// (nothing calls it here but tests).
package com.tencent.ilivesdk.core;

import android.os.Handler;
import android.os.Looper;
import com.tencent.TIMManager;
import com.tencent.ilivesdk.ILiveCallBack;

public class ILiveLoginManager {
    public interface TILVBStatusListener {
        void onForceOffline(int error, String message);
    }

    private static final ILiveLoginManager instance = new ILiveLoginManager();

    private TILVBStatusListener statusListener;

    public static ILiveLoginManager getInstance() {
        return instance;
    }

    public void setUserStatusListener(TILVBStatusListener listener) {
        statusListener = listener;
    }

    public void forceOffline() {
        statusListener.onForceOffline(8050, "logged in elsewhere");
    }

    @SuppressWarnings("unchecked")
    public int iLiveLogin(String id, String sig, final ILiveCallBack callBack) {
        final boolean ok = id != null && !id.isEmpty();
        if (ok) {
            TIMManager.getInstance().login(id);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    callBack.onSuccess(null);
                } else {
                    callBack.onError("ILiveSDK", 6017, "empty user id");
                }
            }
        });
        return 0;
    }

    @SuppressWarnings("unchecked")
    public int iLiveLogout(final ILiveCallBack callBack) {
        ILiveRoomManager.getInstance().exitRoom();
        TIMManager.getInstance().logout();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess(null);
            }
        });
        return 0;
    }
}
