/*
 * Downloads an image or a voice element through the Tencent IM SDK to a given file path and
 * exposes each download as an RxJava Observable. Each factory wraps an ObservableOnSubscribe that
 * starts the SDK download only on subscription. On success it logs the path when logging is
 * enabled, emits the save path once and completes; on failure it emits an ApiException with the
 * SDK code and description. Callbacks arriving after disposal are dropped.
 */
package xy.ixbero.android.im

import com.tencent.TIMCallBack
import com.tencent.TIMImage
import com.tencent.TIMSoundElem
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.util.ErrorCodeException as ApiException

object MediaDownloader {
    /**
     * The emitted value is the savePath argument itself, not a path reported by the SDK; each
     * subscription starts a new download to that same path.
     */
    fun downloadImage(timImage: TIMImage, savePath: String): Observable<String> =
        Observable.create(ImageDownloadOnSubscribe(timImage, savePath))

    fun downloadSound(element: TIMSoundElem, savePath: String): Observable<String> =
        Observable.create(SoundDownloadOnSubscribe(element, savePath))

    private class ImageDownloadOnSubscribe(private val image: TIMImage, private val savePath: String) : ObservableOnSubscribe<String> {

        @Throws(Exception::class)
        override fun subscribe(emitter: ObservableEmitter<String>) {
            image.getImage(savePath, object : TIMCallBack {
                override fun onSuccess() {
                    if (!emitter.isDisposed) {
                        // The check comes first so the debug string is only built when logging is
                        // enabled.
                        if (Logger.isLogEnabled()) {
                            Logger.getDefault().debug("image save at : $savePath")
                        }
                        emitter.onNext(savePath)
                        emitter.onComplete()
                    }
                }

                override fun onError(code: Int, desc: String?) {
                    if (!emitter.isDisposed) {
                        emitter.onError(ApiException(code, desc, "null" + ", down image, errCode: " + code + ", errMsg: " + desc))
                    }
                }
            })
        }
    }

    private class SoundDownloadOnSubscribe(private val element: TIMSoundElem, private val savePath: String) : ObservableOnSubscribe<String> {

        @Throws(Exception::class)
        override fun subscribe(emitter: ObservableEmitter<String>) {
            // The sound is written through getSoundToFile, and the flow matches the image download
            // except for its log and error texts.
            element.getSoundToFile(savePath, object : TIMCallBack {
                override fun onSuccess() {
                    if (!emitter.isDisposed) {
                        if (Logger.isLogEnabled()) {
                            Logger.getDefault().debug("sound save at : $savePath")
                        }
                        emitter.onNext(savePath)
                        emitter.onComplete()
                    }
                }

                override fun onError(code: Int, desc: String?) {
                    if (!emitter.isDisposed) {
                        emitter.onError(ApiException(code, desc, "null" + ", down sound, errCode: " + code + ", errMsg: " + desc))
                    }
                }
            })
        }
    }
}
