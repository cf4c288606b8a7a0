/*
 * Wraps the Alipay SDK's blocking payV2 call in an Observable that subscribes on the io scheduler
 * and emits one AlipayResult, then completes. Disposal is checked before paying and again before
 * emitting, so a subscriber that disposes mid-payment receives nothing.
 */
package xy.ixbero.android.alipay

import android.app.Activity
import com.alipay.sdk.app.PayTask
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.schedulers.Schedulers

object Alipay {

    fun pay(activity: Activity, orderInfo: String): Observable<AlipayResult> {
        return Observable.create(AlipayPayEmitter(activity, orderInfo)).subscribeOn(Schedulers.io())
    }

    private class AlipayPayEmitter(private val activity: Activity, private val orderInfo: String) : ObservableOnSubscribe<AlipayResult> {
        override fun subscribe(emitter: ObservableEmitter<AlipayResult>) {
            val task = PayTask(activity)
            if (!emitter.isDisposed) {
                val map = task.payV2(orderInfo, true)
                // Missing keys become empty strings, so a map without resultStatus yields a result
                // whose isSuccess is false.
                val result = AlipayResult(map["memo"] ?: "", map["result"] ?: "", map["resultStatus"] ?: "")
                if (!emitter.isDisposed) {
                    emitter.onNext(result)
                    emitter.onComplete()
                }
            }
        }
    }
}
