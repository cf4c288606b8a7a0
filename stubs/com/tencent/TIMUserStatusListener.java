// Stand-in for the Tencent IM SDK (old com.tencent API, not served by any registry): TIMUserStatusListener.
// The in-memory stand-in never forces anybody offline, so nothing calls it by itself.
package com.tencent;

public interface TIMUserStatusListener {
    void onForceOffline();

    void onUserSigExpired();
}
