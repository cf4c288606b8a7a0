/*
 * Caches parsed Lottie compositions by string key; maxSize counts entries, and the least recently
 * used entry is evicted first.
 */
package xy.ixbero.vvlive.android.gift.model

import android.support.v4.util.LruCache
import com.airbnb.lottie.LottieComposition

class AnimCache(maxSize: Int) : LruCache<String, LottieComposition>(maxSize)
