package xy.ixbero.vvlive.android.model

import xy.ixbero.vvlive.android.model2.User

/**
 * 自己的信息包装
 */
class MySelfHolder(private val mysefl: User)
