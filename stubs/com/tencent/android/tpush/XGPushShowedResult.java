// Stand-in for Tencent XG push (com.tencent.android.tpush, not served by any registry):
// XGPushShowedResult, a shown notification given to XGPushBaseReceiver (never produced here).
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
