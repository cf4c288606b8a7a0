// Stand-in for the Tencent IM SDK (old com.tencent API, not served by any registry): TIMConversationType.
// Invalid is the type of the conversation of a message that was never sent.
package com.tencent;

public enum TIMConversationType {
    Invalid,
    C2C,
    Group
}
