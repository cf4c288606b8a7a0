/*
 * Serves the post tag list from an in-memory cache when it holds a value; otherwise it requests
 * the tags from the API and stores each emitted list back into that cache on the main thread.
 */
package xy.ixbero.vvlive.android.ui.flow

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import xy.ixbero.android.cache.ExpiringValue
import xy.ixbero.vvlive.android.model2.Tag
import xy.ixbero.vvlive.android.service.AppComponentHolder
import java.util.concurrent.TimeUnit

/**
 * Process-wide post tag list that is kept for two hours after each successful load.
 */
object FlowState {

    private var giftCache = ExpiringValue<List<Tag>>(TimeUnit.HOURS.toMillis(2))

    fun loadFlowTags(): Observable<List<Tag>> {
        // A null from the cache falls through the elvis to a network request, while a cached list
        // is emitted once with no network call.
        return giftCache.get()?.let {
            Observable.just(it)
        } ?: AppComponentHolder.appc.getApi().getPostTags().observeOn(AndroidSchedulers.mainThread()).doOnNext(GiftListConsumer)
    }

    /**
     * Stores each list it receives in the cache and is attached to the network branch only.
     */
    private object GiftListConsumer : Consumer<List<Tag>> {
        override fun accept(list: List<Tag>) {
            giftCache.set(list)
        }
    }
}
