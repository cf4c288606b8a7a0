/*
 * Makes a smaller JPEG from an image file as an Rx Observable, or hands back the original when no
 * work is needed. A bounds-only decode supplies the dimensions. The file is re-encoded when it is
 * over 1 MiB or its longer side is over maxSide, and subsampling is applied only in the second
 * case. The output goes to tmp/<name>-min.jpg in the cache root with the original EXIF orientation
 * copied over. compress() runs this on the IO scheduler and turns any error into the original
 * file, so subscribers get a file either way.
 */
package xy.ixbero.vvlive.android.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.schedulers.Schedulers
import xy.ixbero.android.util.Logger
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class PicCompressor(private val origin: File, private val maxSide: Int) : ObservableOnSubscribe<File> {

    override fun subscribe(emitter: ObservableEmitter<File>) {
        // 1024 * 1024 is 1,048,576 bytes, so a 1.5 MB photo gets compressed even when its pixel
        // size is small enough.
        val compressNeeds = (origin.length() > 1024 * 1024)
        val opt = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(origin.absolutePath, opt)

        // For example, 4000x3000 with maxSide 1280 needs resizing, while 1200x900 does not.
        val resizeNeeds = Math.max(opt.outWidth, opt.outHeight) > maxSide
        if (! compressNeeds && ! resizeNeeds) {
            // no need compress and resize. return origin
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("No need resize or compress pic ${origin.absolutePath}")
            }
            if (!emitter.isDisposed) {
                emitter.onNext(origin)
                emitter.onComplete()
            }
            return
        }

        if (resizeNeeds) {
            // Only the longer side gets maxSide and the other gets 0, so a single ratio is used:
            // 4000x3000 with maxSide 1280 gives floor(4000 / 1280) = 3. A square image counts as
            // landscape.
            calculateInSampleSize(
                    if (opt.outHeight > opt.outWidth) 0 else maxSide,
                    if (opt.outHeight > opt.outWidth) maxSide else 0,
                    opt.outWidth,
                    opt.outHeight,
                    opt,
                    false
            )
        } else {
            // On the compress-only path, bounds-only mode must be switched off here, or the next
            // decode would return no bitmap.
            opt.inJustDecodeBounds = false
        }

        if (Logger.isLogEnabled()) Logger.getDefault().debug("start compress decode")

        val pic = BitmapFactory.decodeFile(origin.absolutePath, opt)
        if (pic == null) {
            if (!emitter.isDisposed) {
                emitter.onError(IOException("Faild to decode file. ${origin.absolutePath}"))
            }
            return
        }
        // The name comes from the original, so compressing a file with the same name again
        // overwrites the earlier output.
        val outFile = CacheDirs.getTmpFile("${origin.name}-min.jpg")
        val outStream = try {
            BufferedOutputStream(FileOutputStream(outFile))
        } catch (e: Exception) {
            pic.recycle()
            if (!emitter.isDisposed) {
                emitter.onError(e)
            }
            return
        }
        // Quality is 70 for files over 1 MiB and 85 when only the pixel size was too large.
        val quality = if (compressNeeds) 70 else 85
        var result = false
        try {
            result = pic.compress(Bitmap.CompressFormat.JPEG, quality,outStream)
        } finally {
            // The stream is closed and the bitmap recycled even if compress() throws.
            try {
                outStream.flush()
                outStream.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            pic.recycle()
        }
        try {
            // Re-encoding through a Bitmap drops EXIF, so the orientation tag is copied over. A
            // failure here is only logged, and the output is still emitted.
            val oldexif = ExifInterface(origin.absolutePath).run {
                this.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
            val newExif = ExifInterface(outFile.absolutePath)
            newExif.setAttribute(ExifInterface.TAG_ORIENTATION, oldexif.toString())
            newExif.saveAttributes()
        } catch (e: Exception) {
            if (Logger.isLogEnabled()) Logger.getDefault().warn("write exif error ${e.message}")
        }

        if (!emitter.isDisposed) {
            if (result) {
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("compressed out: ${outFile.absolutePath}")
                }
                emitter.onNext(outFile)
                emitter.onComplete()
            } else {
                emitter.onError(RuntimeException("Compress pic error"))
            }
        }
    }

    companion object {
        /**
         * Picks a subsampling factor from the required size. A zero reqHeight uses the width
         * ratio, a zero reqWidth uses the height ratio, and otherwise preferMax chooses the larger
         * ratio or the smaller one. For example, 4000x3000 against 1000x1000 gives a width ratio
         * of 4 and a height ratio of 3, so the result is 4 with preferMax and 3 without. Ratios
         * are floored, so with reqHeight 0 a width of 1900 against 1000 gives 1.
         */
        fun calculateInSampleSize(
                reqWidth: Int,
                reqHeight: Int,
                width: Int,
                height: Int,
                options: BitmapFactory.Options,
                preferMax: Boolean
        ) {
            var inSampleSize = 1

            if (height > reqHeight || width > reqWidth) {
                inSampleSize = if (reqHeight == 0) {
                    Math.floor((width.toDouble() / reqWidth.toDouble())).toInt()
                } else if (reqWidth == 0) {
                    Math.floor((height.toDouble() / reqHeight.toDouble())).toInt()
                } else {
                    val heightRatio = Math.floor(height.toDouble() / reqHeight.toDouble()).toInt()
                    val widthRatio = Math.floor(width.toDouble() / reqWidth.toDouble()).toInt()
                    if (preferMax) Math.max(heightRatio, widthRatio) else Math.min(heightRatio, widthRatio)
                }
            }

            options.inSampleSize = inSampleSize
            // Always cleared so that the next decode produces pixels.
            options.inJustDecodeBounds = false
        }

        fun compress(origin: File, maxSide: Int): Observable<File> {
            // onErrorReturn swaps any error, such as a failed decode or write, for the original
            // file.
            return Observable.create(PicCompressor(origin, maxSide))
                    .subscribeOn(Schedulers.io())
                    .onErrorReturn(OnErrorReturnFile(origin))
        }

        
        private class OnErrorReturnFile(private val origin: File) : io.reactivex.functions.Function<Throwable, File> {
            override fun apply(t: Throwable): File {
                t.printStackTrace()
                return origin
            }
        }
    }
    
}
