// Stand-in for the Tencent IM SDK (old com.tencent API, not served by any registry): TIMRefreshListener,
// told when the conversation list was refreshed (after login).
package com.tencent;

import java.util.List;

public interface TIMRefreshListener {
    void onRefresh();

    void onRefreshConversation(List<TIMConversation> conversations);
}
