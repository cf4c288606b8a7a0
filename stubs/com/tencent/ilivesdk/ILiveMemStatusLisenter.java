// Stand-in for the Tencent iLive SDK (com.tencent.ilivesdk, not served by any registry): the room
// member status listener (name as the SDK spells it). No other members join here, so it is not called.
package com.tencent.ilivesdk;

public interface ILiveMemStatusLisenter {
    boolean onEndpointsUpdateInfo(int eventId, String[] updateList);
}
