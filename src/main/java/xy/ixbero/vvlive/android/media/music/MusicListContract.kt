/*
 * Splits the music list into a presenter, which loads items and reports whether it is loading, and
 * a view, which receives them through showMusicList.
 */
package xy.ixbero.vvlive.android.media.music

import xy.ixbero.android.lifecycle.host.ContextHolder
import xy.ixbero.android.lifecycle.provider.BaseListListener
import xy.ixbero.android.lifecycle.Startable

interface MusicListContract {

    interface Presenter : Startable {
        fun loadMusic(refresh: Boolean)
        fun isLoading(): Boolean
    }

    interface View2 : BaseListListener<MusicListContract.Presenter>, ContextHolder {
        fun showMusicList(items: List<MusicItem>, reload: Boolean)
    }
}
