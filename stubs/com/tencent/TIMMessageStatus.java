// Stand-in for the Tencent IM SDK (old com.tencent API, not served by any registry): TIMMessageStatus.
package com.tencent;

public enum TIMMessageStatus {
    Invalid,
    Sending,
    SendSucc,
    SendFail,
    HasDeleted
}
