// Stand-in for the Tencent IM SDK (old com.tencent API, not served by any registry): TIMValueCallBack,
// the result callback of IM calls that give a value.
package com.tencent;

public interface TIMValueCallBack<T> {
    void onError(int code, String desc);

    void onSuccess(T data);
}
