// Stand-in for Tencent XG push (com.tencent.android.tpush, not served by any registry):
// XGPushClickedResult, a notification click or delete (never produced here).
package com.tencent.android.tpush;

public class XGPushClickedResult {
    private long actionType;
    private String customContent;

    public long getActionType() {
        return actionType;
    }

    public String getCustomContent() {
        return customContent;
    }
}
