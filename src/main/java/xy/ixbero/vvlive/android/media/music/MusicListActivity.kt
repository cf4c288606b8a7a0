/*
 * Hosts MusicListFragment as the single fragment that createFragment hands to
 * SingleFragmentActivity.
 */
package xy.ixbero.vvlive.android.media.music

import xy.ixbero.android.base.app.SingleFragmentActivity

class MusicListActivity : SingleFragmentActivity() {

    override fun createFragment(): MusicListFragment {
        return MusicListFragment()
    }
}
