/*
 * Decodes a WebP file on the io scheduler into a FrameSequenceDrawable and emits it through an
 * Observable. That Observable completes only when the animation finishes, and the drawable is
 * destroyed at that point. RecyclingBitmapProvider can supply the frame bitmaps and recycles only
 * the bitmaps it created.
 */
package xy.ixbero.vvlive.android.enums

import android.graphics.Bitmap
import android.support.rastermill.FrameSequence
import android.support.rastermill.FrameSequenceDrawable
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.schedulers.Schedulers
import xy.ixbero.android.util.Logger
import java.io.File

class WebpLoader {

    companion object {
        fun load(webp: File, loopCount: Int, provider: FrameSequenceDrawable.BitmapProvider?): Observable<FrameSequenceDrawable> {
            // A file or decode error thrown inside subscribe reaches the subscriber as onError
            // through Observable.create.
            return Observable.create(DecodeOnSubscribe(webp, provider, loopCount))
                    .subscribeOn(Schedulers.io())
        }

        private class DecodeOnSubscribe(private val file: File, private val provider: FrameSequenceDrawable.BitmapProvider?, private val loopCount: Int) : ObservableOnSubscribe<FrameSequenceDrawable> {
            override fun subscribe(emitter: ObservableEmitter<FrameSequenceDrawable>) {
                // use closes the buffered stream once the drawable is built, on success and on
                // failure.
                file.inputStream().buffered().use {
                    val fs = FrameSequence.decodeStream(it)
                    val drawable = FrameSequenceDrawable(fs, provider)
                    drawable.setLoopBehavior(1)
                    // A loopCount of zero or less leaves the drawable's own loop count in place.
                    if (loopCount > 0) drawable.setLoopCount(loopCount)
                    drawable.setOnFinishedListener {
                        if (!emitter.isDisposed) {
                            emitter.onComplete()
                            if (Logger.isLogEnabled()) Logger.getDefault().debug("webp anim destroyed")
                            if (!drawable.isDestroyed) drawable.destroy()
                        }
                    }
                    // If the subscriber disposed during decoding, the drawable is never handed
                    // out, so it is destroyed here instead.
                    if (!emitter.isDisposed) emitter.onNext(drawable)
                    else {
                        if (!drawable.isDestroyed) drawable.destroy()
                        return
                    }
                }
            }

        }
    }

    class RecyclingBitmapProvider : FrameSequenceDrawable.BitmapProvider {
        private val pool = HashSet<Bitmap>(16)
        override fun releaseBitmap(bitmap: Bitmap?) {
            if (bitmap != null) {
                if (pool.contains(bitmap)) {
                    pool.remove(bitmap)
                    bitmap.recycle()
                }
            }
        }

        /**
         * Each call makes a new bitmap one pixel larger in both dimensions, for example 100x50
         * gives 101x51, and records it so that releaseBitmap will recycle it. Null bitmaps,
         * repeated releases and bitmaps this provider did not create are ignored.
         */
        override fun acquireBitmap(minWidth: Int, minHeight: Int): Bitmap {
            return Bitmap.createBitmap(minWidth + 1, minHeight + 1, Bitmap.Config.ARGB_8888).also {
                pool.add(it)
            }
        }
    }

}
