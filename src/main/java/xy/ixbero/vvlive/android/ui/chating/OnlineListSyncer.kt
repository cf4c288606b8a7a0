/*
 * Hands the online gift list and the local animation resources to the shared GiftManager to sync;
 * it returns Unit and is called for that effect.
 */
package xy.ixbero.vvlive.android.ui.chating

import io.reactivex.functions.BiFunction
import xy.ixbero.vvlive.android.gift.model.AnimResource
import xy.ixbero.vvlive.android.gift.model.GiftItem
import xy.ixbero.vvlive.android.gift.model.GiftManager

object OnlineListSyncer : BiFunction<List<GiftItem>, List<AnimResource>, Unit> {
    override fun apply(online: List<GiftItem>, local: List<AnimResource>) {
        GiftManager.instance.syncOnline(online, local)
    }
}
