/*
 * Declares a single inject method that takes a MusicListFragment and returns nothing.
 */
package xy.ixbero.vvlive.android.component

import xy.ixbero.vvlive.android.media.music.MusicListFragment

interface MusicListFragmentInjector {
    fun inject(fragment: MusicListFragment)
}
