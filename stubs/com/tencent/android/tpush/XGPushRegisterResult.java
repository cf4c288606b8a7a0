// Stand-in for Tencent XG push (com.tencent.android.tpush, not served by any registry):
// XGPushRegisterResult, the registration result given to XGPushBaseReceiver (never produced here).
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
