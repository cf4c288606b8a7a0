// Stand-in for the Tencent live SDK (com.tencent.livesdk, not served by any registry): ILVLiveManager.
// Create/join/quit room and role changes succeed (when logged in) and update ILiveRoomManager's state;
// no media. A custom command reaches this process's live-message listener when its destination is
// the logged-in user; commands to other users go nowhere. Results come on the main thread.
package com.tencent.livesdk;

import android.os.Handler;
import android.os.Looper;
import com.google.gson.JsonObject;
import com.tencent.TIMCustomElem;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMUserProfile;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.core.ILiveRoomManager;
import com.tencent.ilivesdk.view.AVRootView;
import java.nio.charset.Charset;

/**
 * One shared instance routes each call through enter, changeRole or send. These check the login or
 * room state, record the change in ILiveRoomManager, and post the callback's result, or an error
 * tagged ILVBLive, to the main looper.
 */
public class ILVLiveManager {
    private static final String MODULE = "ILVBLive";
    private static final int ERR_NOT_LOGGED_IN = 6014;
    private static final int ERR_NOT_IN_ROOM = 8002;

    private static final ILVLiveManager instance = new ILVLiveManager();

    private final Handler main = new Handler(Looper.getMainLooper());
    private ILVLiveConfig config = new ILVLiveConfig();
    private AVRootView videoView;
    private boolean paused;

    public static ILVLiveManager getInstance() {
        return instance;
    }

    public int init(ILVLiveConfig config) {
        this.config = config;
        return 0;
    }

    public void setAvVideoView(AVRootView view) {
        videoView = view;
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    public int createRoom(int roomId, ILVLiveRoomOption option, ILiveCallBack callBack) {
        return enter(roomId, option, callBack);
    }

    public int joinRoom(int roomId, ILVLiveRoomOption option, ILiveCallBack callBack) {
        return enter(roomId, option, callBack);
    }

    public int quitRoom(ILiveCallBack callBack) {
        ILiveRoomManager.getInstance().exitRoom();
        succeed(callBack, null);
        return 0;
    }

    public int upToVideoMember(String role, boolean audio, boolean video, ILiveCallBack<ILVChangeRoleRes> callBack) {
        return changeRole(role, audio, video, callBack);
    }

    public int downToNorMember(String role, ILiveCallBack<ILVChangeRoleRes> callBack) {
        return changeRole(role, false, false, callBack);
    }

    public int sendCustomCmd(ILVCustomCmd cmd, ILiveCallBack callBack) {
        return send(cmd, callBack);
    }

    public int sendOnlineCustomCmd(ILVCustomCmd cmd, ILiveCallBack<TIMMessage> callBack) {
        return send(cmd, callBack);
    }

    private int enter(int roomId, ILVLiveRoomOption option, ILiveCallBack callBack) {
        if (TIMManager.getInstance().getLoginUser() == null) {
            fail(callBack, ERR_NOT_LOGGED_IN, "not logged in");
            return ERR_NOT_LOGGED_IN;
        }
        ILiveRoomManager.getInstance().enterRoom(roomId, option);
        succeed(callBack, null);
        return 0;
    }

    private int changeRole(String role, boolean audio, boolean video, ILiveCallBack<ILVChangeRoleRes> callBack) {
        if (!ILiveRoomManager.getInstance().isEnterRoom()) {
            fail(callBack, ERR_NOT_IN_ROOM, "not in a room");
            return ERR_NOT_IN_ROOM;
        }
        ILiveRoomManager.getInstance().changeRole(role, audio, video);
        succeed(callBack, new ILVChangeRoleRes(role));
        return 0;
    }

    /** The command travels as an IM message holding {"userAction":cmd,"actionParam":param}. */
    private int send(final ILVCustomCmd cmd, ILiveCallBack callBack) {
        final String self = TIMManager.getInstance().getLoginUser();
        if (self == null) {
            fail(callBack, ERR_NOT_LOGGED_IN, "not logged in");
            return ERR_NOT_LOGGED_IN;
        }
        TIMMessage message = new TIMMessage();
        TIMCustomElem elem = new TIMCustomElem();
        JsonObject json = new JsonObject();
        json.addProperty("userAction", cmd.getCmd());
        json.addProperty("actionParam", cmd.getParam());
        elem.setData(json.toString().getBytes(Charset.forName("UTF-8")));
        message.addElement(elem);
        message.setSender(self);
        // Both posts go to the same main Handler, so the sender's onSuccess runs before the
        // receiver's onNewCustomMsg.
        succeed(callBack, message);
        final ILVLiveConfig.ILVLiveMsgListener listener = config.getLiveMsgListener();
        if (listener != null && self.equals(cmd.getDestId())) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onNewCustomMsg(cmd, self, new TIMUserProfile(self));
                }
            });
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    private void succeed(final ILiveCallBack callBack, final Object data) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess(data);
            }
        });
    }

    private void fail(final ILiveCallBack callBack, final int code, final String msg) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callBack.onError(MODULE, code, msg);
            }
        });
    }
}
