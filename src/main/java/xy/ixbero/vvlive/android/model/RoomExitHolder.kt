package xy.ixbero.vvlive.android.model

import xy.ixbero.vvlive.android.enums.Room

/**
 * 退出房间事件
 */
class RoomExitHolder(private val room: Room)
