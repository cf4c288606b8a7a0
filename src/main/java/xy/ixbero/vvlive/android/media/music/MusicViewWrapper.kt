/*
 * Holds a View2 and upcasts a given SongLoader to the Presenter contract.
 */
package xy.ixbero.vvlive.android.media.music

class MusicViewWrapper(val view: MusicListContract.View2) {

    fun toPresenter(p: SongLoader): MusicListContract.Presenter = p
	
}
