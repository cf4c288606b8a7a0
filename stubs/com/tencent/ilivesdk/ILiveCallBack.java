// Stand-in for the Tencent iLive SDK (com.tencent.ilivesdk, not served by any registry): ILiveCallBack,
// the result callback of iLive calls.
package com.tencent.ilivesdk;

public interface ILiveCallBack<T> {
    void onSuccess(T data);

    void onError(String module, int errCode, String errMsg);
}
