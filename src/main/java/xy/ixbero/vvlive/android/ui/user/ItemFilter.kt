/*
 * Declares a single predicate that decides whether a given user passes.
 */
package xy.ixbero.vvlive.android.ui.user

import xy.ixbero.vvlive.android.model2.User

interface ItemFilter {
    fun test(user: User): Boolean
}
