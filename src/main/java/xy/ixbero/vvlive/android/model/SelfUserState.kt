/*
 * A UserHolder subtype; self is passed to the parent and read back through user.
 */
package xy.ixbero.vvlive.android.model

import xy.ixbero.vvlive.android.model2.User

class SelfUserState(self: User) : UserHolder(self)
