package xy.ixbero.vvlive.android.model

import xy.ixbero.vvlive.android.model2.User

/**
 * 用户对象包装
 */
open class UserHolder(val user: User)
