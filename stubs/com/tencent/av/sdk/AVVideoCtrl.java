// Stand-in for the Tencent AV SDK (com.tencent.av.sdk, not served by any registry): AVVideoCtrl. It
// keeps the camera on/off state and the beauty level; no video is captured.
package com.tencent.av.sdk;

import android.os.Handler;
import android.os.Looper;

public class AVVideoCtrl {

    public static class EnableCameraCompleteCallback {
        public void onComplete(boolean isSuccess, int code) {
        }
    }

    private boolean cameraOn;
    private int cameraId;
    private float beauty;

    /** Switches the camera state and reports success on the main thread (callback may be null). */
    public int enableCamera(int cameraId, final boolean enable, final EnableCameraCompleteCallback callback) {
        synchronized (this) {
            this.cameraId = cameraId;
            cameraOn = enable;
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onComplete(true, 0);
                }
            });
        }
        return 0;
    }

    public synchronized int inputBeautyParam(float value) {
        beauty = value;
        return 0;
    }
}
