package xy.ixbero.vvlive.android.model

import xy.ixbero.vvlive.android.enums.Room

/**
 * 房间通知事件
 */
class RoomNoticeHolder(val room: Room)
