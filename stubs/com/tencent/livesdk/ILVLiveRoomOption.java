// Stand-in for the Tencent live SDK (com.tencent.livesdk, not served by any registry):
// ILVLiveRoomOption, the room settings for ILVLiveManager (host id plus the ILiveRoomOption setters).
package com.tencent.livesdk;

import com.tencent.ilivesdk.core.ILiveRoomOption;

public class ILVLiveRoomOption extends ILiveRoomOption<ILVLiveRoomOption> {
    public ILVLiveRoomOption(String hostId) {
        super(hostId);
    }
}
