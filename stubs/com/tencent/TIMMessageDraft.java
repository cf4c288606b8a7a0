// Stand-in for the Tencent IM SDK (old com.tencent API, not served by any registry): TIMMessageDraft.
// The app never saves a draft, so conversations of the stand-in have none.
package com.tencent;

public class TIMMessageDraft {
    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }
}
