// Stand-in for the QQ connect SDK (com.tencent.tauth, not served by any registry): IUiListener, the
// result listener of QQ sign-in and share.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
