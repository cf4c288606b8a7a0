/*
 * Pages music tracks from the external audio MediaStore into the view, up to QUERY_SIZE rows per
 * call. loadMusic builds a SongQuery for the current offset, runs it on the io scheduler and
 * through the view's createConsumer transformer, advances the offset, then delivers the list to
 * the view on the main thread. The offset and loadingDispose fields are shared state between
 * calls: offset -1 marks that no rows remain, and a live loadingDispose blocks overlapping loads.
 * stop cancels a load in flight.
 */
package xy.ixbero.vvlive.android.media.music

import android.content.ContentResolver
import android.provider.MediaStore
import android.provider.MediaStore.Audio.Media
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import xy.ixbero.android.rx.disposeIfNotDisposed
import xy.ixbero.android.rx.subscribeBy

class SongLoader(val view: MusicListContract.View2) : MusicListContract.Presenter {

    /*
     * 加载进度
     */
    private var offset: Int = 0

    /**
     * Reset to null on terminate, so isLoading turns false once the query finishes or fails.
     */
    private var loadingDispose: Disposable? = null

    override fun start() {

    }

    override fun isLoading(): Boolean =
        loadingDispose != null && !loadingDispose!!.isDisposed

    override fun stop() {
        // Disposing skips doOnTerminate, but isLoading still reports false because the kept
        // reference is disposed.
        loadingDispose.disposeIfNotDisposed()
    }

    override fun loadMusic(refresh: Boolean) {
        // Ignoring calls during a load keeps two pages from reading and advancing the same offset.
        if (isLoading()) return
        val context = view.getContext() ?: return
        if (refresh) offset = 0 else if (offset == -1) return
        val eventQuery = SongQuery(context.contentResolver, offset)
        // The offset is captured in SongQuery here, so the update in doOnNext only affects the
        // next call.
        loadingDispose = Observable.create(eventQuery)
            .subscribeOn(Schedulers.io())
            .compose(view.createConsumer<List<MusicItem>>())
            .doOnNext { list ->
                if (list.isEmpty()) offset = -1
                else {
                    // Example: offset 30 plus a full page of 30 gives 60; a page of 12 sets -1,
                    // since a short page must be the last.
                    offset += list.size
                    if (list.size < QUERY_SIZE) offset = -1
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { loadingDispose = null }
            .subscribeBy(onStart = {
                view.onLoadStart()
            }, onError = {
                view.onError(true, it)
            }, onNext = {
                view.showMusicList(it, refresh)
                view.onError(false, null)
            })
    }

    /**
     * Runs one page query synchronously on the subscribing thread and emits at most one list, then
     * completes.
     */
    private class SongQuery(
        private val resolver: ContentResolver,
        private val offset: Int
    ) : ObservableOnSubscribe<List<MusicItem>> {

        override fun subscribe(emitter: ObservableEmitter<List<MusicItem>>) {
            val contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            // The order here fixes the column indexes read below, from 0 for _ID to 8 for
            // DATE_ADDED.
            val projection = arrayOf(
                Media._ID,
                Media.TITLE,
                Media.DISPLAY_NAME,
                Media.DURATION,
                Media.SIZE,
                Media.ALBUM,
                Media.ARTIST,
                Media.DATA,
                Media.DATE_ADDED
            )
            // Keeps only rows flagged as music and longer than DEFAULT_DURATION_FILTER, newest
            // modified first; LIMIT and OFFSET are appended to the sort string to page the
            // results.
            val cursor = resolver.query(
                contentUri,
                projection,
                Media.IS_MUSIC + " <> 0 AND " + Media.DURATION + " > " + DEFAULT_DURATION_FILTER,
                null,
                Media.DATE_MODIFIED + " DESC " +
                        "LIMIT " + QUERY_SIZE + " OFFSET " + offset
            )
            // The resolver can return null, which is reported as an error unless the subscriber is
            // gone.
            if (cursor == null) {
                if (!emitter.isDisposed)
                    emitter.onError(NullPointerException("cursor is null"))
            } else {
                val items = try {
                    // use closes the cursor even when reading a row throws.
                    cursor.use {
                        ArrayList<MusicItem>(cursor.count).apply {
                            while (cursor.moveToNext()) {
                                val item = MusicItem()
                                item.id = cursor.getLong(0)
                                item.title = cursor.getString(1)
                                item.genre = cursor.getString(2)
                                item.duration = cursor.getLong(3)
                                item.dateAdded = cursor.getLong(8)
                                // Album and artist are set only for non-null columns, otherwise
                                // MusicItem keeps its own defaults.
                                if (!cursor.isNull(5)) item.album = cursor.getString(5)
                                if (!cursor.isNull(6)) item.artist = cursor.getString(6)
                                item.path = cursor.getString(7)
                                add(item)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // cursor query result error
                    if (!emitter.isDisposed) {
                        emitter.onError(e)
                        return
                    }
                    // If the subscriber is already disposed, null makes the code below emit
                    // nothing.
                    null
                }
                if (items != null && !emitter.isDisposed) {
                    emitter.onNext(items)
                    emitter.onComplete()
                }
            }
        }
    }

    /**
     * DEFAULT_DURATION_FILTER is 15 000 ms and is compared with the DURATION column in
     * milliseconds.
     */
    companion object {
        /**
         * Page size for LIMIT, and the threshold below which a page counts as the last.
         */
        const val QUERY_SIZE = 30

        /**
         * Do not add files shorter than this to the list.
         */
        internal const val DEFAULT_DURATION_FILTER = 1000L * 15
    }

}
