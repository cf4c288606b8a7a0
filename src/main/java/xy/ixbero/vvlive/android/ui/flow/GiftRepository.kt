package xy.ixbero.vvlive.android.ui.flow

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import xy.ixbero.android.lifecycle.Consumer
import xy.ixbero.android.cache.ExpiringValue
import xy.ixbero.vvlive.android.model2.Tag
import xy.ixbero.vvlive.android.service.AppDeps
import java.util.concurrent.TimeUnit

/**
 * Process-wide gift list that is kept for two hours after each successful load.
 */
object GiftRepository {

    private var giftCache = ExpiringValue<List<Tag>>(TimeUnit.HOURS.toMillis(2))

    fun loadGifts(): Observable<List<Tag>> {
        // A live cached list is emitted right away. Otherwise the list is fetched, delivered on
        // the main thread and stored. Calls made before the first result arrives each start their
        // own fetch.
        return giftCache.get()?.let {
            Observable.just(it)
        } ?: AppDeps.appc.getMApi().loadGifts().observeOn(AndroidSchedulers.mainThread()).doOnNext(GiftListConsumer)
    }

    private object GiftListConsumer : Consumer<List<Tag>> {
        override fun accept(list: List<Tag>) {
            giftCache.set(list)
        }
    }
}
