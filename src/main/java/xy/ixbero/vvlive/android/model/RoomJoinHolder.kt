package xy.ixbero.vvlive.android.model

import xy.ixbero.vvlive.android.enums.Room

/**
 * 进入房间事件
 */
class RoomJoinHolder(private val room: Room)
