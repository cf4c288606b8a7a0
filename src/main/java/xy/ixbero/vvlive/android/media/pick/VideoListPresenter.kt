/*
 * Loads the device's external video entries off the main thread and hands them to a view, and
 * closes that view when a video-selected event arrives on the RxBus. start subscribes to the bus,
 * and onFinished runs one MediaStore query per call through VideoLoader. Both subscriptions go
 * into the shared CompositeDisposable, which stop disposes. The query runs on the io scheduler,
 * while the load-start callback, results and errors reach the view on the main thread.
 */
package xy.ixbero.vvlive.android.media.pick

import android.content.ContentResolver
import android.provider.MediaStore.Video.Media
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import xy.ixbero.android.rx.addTo
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.media.pick.VideoPickerTypes.ResultCallback
import xy.ixbero.vvlive.android.media.pick.VideoPickerTypes.VideoItem
import xy.ixbero.vvlive.android.media.pick.VideoPickerTypes.VideoListCallback
import xy.ixbero.vvlive.android.media.pick.VideoPicker.VideoSelectedEvent

class VideoListPresenter(val view: VideoListCallback) : ResultCallback {
    /**
     * Holds every subscription made by start and onFinished so stop can cancel them together; stop
     * then sets it to null.
     */
    private var disposable: CompositeDisposable? = RxBus.createBus()

    /**
     * The refresh is delivered on the main thread because close finishes the view.
     */
    override fun start() {
        RxBus.instance.observeOfType(VideoSelectedEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = {
                    view.close()
                })
                .addTo(disposable)
    }

    override fun stop() {
        // Disposes every subscription added by start and then drops the container. A second
        // call finds null and does nothing.
        disposable?.let { d ->
            d.dispose()
            d.clear()
            disposable = null
        }
    }

    override fun onFinished(reset: Boolean) {
        // Without a context there is no ContentResolver, so nothing is queried and the view gets
        // no callbacks. With one, onLoadStart fires on subscribe. A success delivers the list with
        // the given reset flag and then clears the error state with onError(false, null), while a
        // failure reports onError(true, error). The stream first passes through the transformer
        // the view supplies.
        view.getContext()?.let { v ->
            Observable.create(VideoLoader(v.contentResolver))
                    .compose(view.createConsumer<List<VideoItem>>())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                            onStart = { view.onLoadStart() },
                            onError = {
                                view.onError(true, it)
                            },
                            onNext = {
                                view.onVideosLoaded(reset, it)
                                view.onError(false, null)
                            }
                    )
                    .addTo(disposable)
        }
    }

    /**
     * Emits at most one list followed by completion, or one error, and checks isDisposed before
     * each emit so a cancelled load stays silent.
     */
    private class VideoLoader(private val provider: ContentResolver) : ObservableOnSubscribe<List<VideoItem>> {
        override fun subscribe(emitter: ObservableEmitter<List<VideoItem>>) {
            // Rows come newest-modified first. The projection order fixes the indexes 0 to 6 read
            // in the loop below, so adding or reordering columns shifts every positional get call.
            val cursor = provider.query(Media.EXTERNAL_CONTENT_URI, arrayOf(
                    Media._ID, // 0
                    Media.TITLE, // 1
                    Media.DISPLAY_NAME, // 2
                    Media.DURATION, // 3
                    Media.SIZE, // 4
                    Media.BUCKET_DISPLAY_NAME, // 5
                    Media.DATA), // 6
                    null, null,
                    Media.DATE_MODIFIED + " DESC")
            // query may return null; that case becomes a NullPointerException error instead of a
            // crash inside the loop.
            if (cursor == null) {
                if (!emitter.isDisposed) emitter.onError(NullPointerException("cursor is null"))
                return
            }
            var videos: List<VideoItem>? = null
            try {
                videos = cursor.use {
                    // Capacity is taken from the row count up front; use closes the cursor whether
                    // the loop finishes or throws.
                    val list = ArrayList<VideoItem>(it.count + 1)
                    while (it.moveToNext()) {
                        val item = VideoItem()
                        item.modifiedTime = it.getLong(0)
                        item.cover = it.getString(1)
                        item.title = it.getString(2)
                        item.sourceType = it.getInt(3)
                        item.duration = it.getLong(4)
                        it.getString(5)
                        item.path = it.getString(6)
                        list.add(item)
                    }
                    list
                }
            } catch (e: Exception) {
                // If the subscriber is already gone the error is dropped; videos stays null, so
                // nothing further is emitted.
                if (!emitter.isDisposed) {
                    emitter.onError(e)
                    return
                }
            }

            // Reached with a list only after a full read; an empty cursor still emits an empty
            // list, so the view gets onVideosLoaded with no items.
            if (videos != null) {
                if (!emitter.isDisposed) {
                    emitter.onNext(videos)
                    emitter.onComplete()
                }
            }
        }
    }
}
