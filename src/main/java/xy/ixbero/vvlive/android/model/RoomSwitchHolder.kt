package xy.ixbero.vvlive.android.model

import xy.ixbero.vvlive.android.enums.Room

/**
 * 直播间切换事件
 */
class RoomSwitchHolder(private val room: Room)
