// Stand-in for Tencent XG push (com.tencent.android.tpush, not served by any registry):
// XGPushTextMessage, a pushed text message (never produced here).
package com.tencent.android.tpush;

public class XGPushTextMessage {
    private String customContent;

    public String getCustomContent() {
        return customContent;
    }
}
