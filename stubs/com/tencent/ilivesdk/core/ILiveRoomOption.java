// Stand-in for the Tencent iLive SDK (com.tencent.ilivesdk, not served by any registry):
// ILiveRoomOption, the builder of room settings (its setters return the option itself).
package com.tencent.ilivesdk.core;

import com.tencent.ilivesdk.ILiveMemStatusLisenter;

/**
 * Keeps each room setting in a package-visible field, with camera, microphone and IM support on
 * and an empty control role by default; each setter only stores its value.
 */
@SuppressWarnings("unchecked")
public class ILiveRoomOption<T extends ILiveRoomOption<T>> {
    public interface onRoomDisconnectListener {
        void onRoomDisconnect(int errCode, String errMsg);
    }

    String hostId;
    boolean autoCamera = true;
    boolean autoMic = true;
    String controlRole = "";
    long authBits;
    int cameraId;
    int videoRecvMode;
    boolean imSupport = true;
    ILiveMemStatusLisenter memberStatusListener;
    onRoomDisconnectListener disconnectListener;

    public ILiveRoomOption(String hostId) {
        this.hostId = hostId;
    }

    public T autoCamera(boolean enable) {
        autoCamera = enable;
        return (T) this;
    }

    public T autoMic(boolean enable) {
        autoMic = enable;
        return (T) this;
    }

    public T controlRole(String role) {
        controlRole = role;
        return (T) this;
    }

    public T authBits(long bits) {
        authBits = bits;
        return (T) this;
    }

    public T cameraId(int id) {
        cameraId = id;
        return (T) this;
    }

    public T videoRecvMode(int mode) {
        videoRecvMode = mode;
        return (T) this;
    }

    public T imsupport(boolean support) {
        imSupport = support;
        return (T) this;
    }

    public T setRoomMemberStatusLisenter(ILiveMemStatusLisenter listener) {
        memberStatusListener = listener;
        return (T) this;
    }

    public T roomDisconnectListener(onRoomDisconnectListener listener) {
        disconnectListener = listener;
        return (T) this;
    }
}
