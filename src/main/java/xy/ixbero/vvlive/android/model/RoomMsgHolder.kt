package xy.ixbero.vvlive.android.model

import xy.ixbero.vvlive.android.enums.Room

/**
 * 直播间消息事件
 */
class RoomMsgHolder(private val room: Room)
