package xy.ixbero.vvlive.android.model

import xy.ixbero.vvlive.android.enums.Room

/**
 * 房间排名
 */
class RoomRankHolder(private val room: Room)
