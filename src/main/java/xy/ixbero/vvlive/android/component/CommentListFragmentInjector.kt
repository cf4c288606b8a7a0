/*
 * Declares a single inject method that takes a CommentListFragment and returns nothing.
 */
package xy.ixbero.vvlive.android.component

import xy.ixbero.vvlive.android.ui.talent.CommentListFragment

interface CommentListFragmentInjector {
    fun inject(fragment: CommentListFragment)
}
