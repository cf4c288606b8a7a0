// Stand-in for the Tencent iLive SDK (com.tencent.ilivesdk, not served by any registry):
// ILiveRoomManager, the state of the room this user is in (room id, bound IM group id, role, mic and
// camera through the AV controls). No media flows.
package com.tencent.ilivesdk.core;

import com.tencent.ilivesdk.ILiveSDK;

public class ILiveRoomManager {
    private static final ILiveRoomManager instance = new ILiveRoomManager();

    private boolean inRoom;
    private int roomId;
    private String imGroupId = "";
    private String role = "";
    private ILiveRoomOption<?> option;

    public static ILiveRoomManager getInstance() {
        return instance;
    }

    public synchronized boolean isEnterRoom() {
        return inRoom;
    }

    /** The current room id, 0 outside a room. */
    public synchronized int getRoomId() {
        return roomId;
    }

    public synchronized String getIMGroupId() {
        return imGroupId;
    }

    public synchronized void bindIMGroupId(String groupId) {
        imGroupId = groupId == null ? "" : groupId;
    }

    /** Switches the camera; -1 outside a room. */
    public int enableCamera(int cameraId, boolean enable) {
        if (!isEnterRoom()) {
            return -1;
        }
        return ILiveSDK.getInstance().getAvVideoCtrl().enableCamera(cameraId, enable, null);
    }

    /** Switches the mic; -1 outside a room. */
    public int enableMic(boolean enable) {
        if (!isEnterRoom()) {
            return -1;
        }
        return ILiveSDK.getInstance().getAvAudioCtrl().enableMic(enable);
    }

    /** Leaves whatever room is left open. */
    public void onDestory() {
        exitRoom();
    }

    // ---- stand-in plumbing used by ILVLiveManager / ILiveLoginManager ----

    /** Enters room roomId as the option says (mic and camera per autoMic / autoCamera). */
    public void enterRoom(int roomId, ILiveRoomOption<?> option) {
        synchronized (this) {
            inRoom = true;
            this.roomId = roomId;
            this.option = option;
            role = option.controlRole;
            imGroupId = option.imSupport ? String.valueOf(roomId) : "";
        }
        ILiveSDK.getInstance().getAvAudioCtrl().enableMic(option.autoMic);
        ILiveSDK.getInstance().getAvVideoCtrl().enableCamera(option.cameraId, option.autoCamera, null);
    }

    public void exitRoom() {
        synchronized (this) {
            inRoom = false;
            roomId = 0;
            imGroupId = "";
            role = "";
            option = null;
        }
        ILiveSDK.getInstance().getAvAudioCtrl().enableMic(false);
        ILiveSDK.getInstance().getAvVideoCtrl().enableCamera(0, false, null);
    }

    /** Changes the role in the room with the given audio and video switches. */
    public void changeRole(String role, boolean audio, boolean video) {
        synchronized (this) {
            this.role = role;
        }
        ILiveSDK.getInstance().getAvAudioCtrl().enableMic(audio);
        ILiveSDK.getInstance().getAvVideoCtrl().enableCamera(option == null ? 0 : option.cameraId, video, null);
    }
}
