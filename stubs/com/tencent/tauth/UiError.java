// Stand-in for the QQ connect SDK (com.tencent.tauth, not served by any registry): UiError.
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;
}
