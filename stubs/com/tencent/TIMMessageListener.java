// Stand-in for the Tencent IM SDK (old com.tencent API, not served by any registry): TIMMessageListener,
// told of new messages by the in-memory TIMManager.
package com.tencent;

import java.util.List;

public interface TIMMessageListener {
    boolean onNewMessages(List<TIMMessage> msgs);
}
