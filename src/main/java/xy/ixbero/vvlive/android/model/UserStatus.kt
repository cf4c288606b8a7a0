/*
 * Pairs a required User with an enabled flag; both are read-only vals.
 */
package xy.ixbero.vvlive.android.model

import xy.ixbero.vvlive.android.model2.User

class UserStatus(val user: User, val enabled: Boolean)
