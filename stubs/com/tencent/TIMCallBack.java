// Stand-in for the Tencent IM SDK (old com.tencent API, not served by any registry): TIMCallBack,
// the result callback of IM calls that carry no value.
package com.tencent;

public interface TIMCallBack {
    void onError(int code, String desc);

    void onSuccess();
}
