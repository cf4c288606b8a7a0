package xy.ixbero.vvlive.android.model

import xy.ixbero.vvlive.android.enums.Room

/**
 * 房间状态
 */
class RoomStateHolder(val room: Room)
