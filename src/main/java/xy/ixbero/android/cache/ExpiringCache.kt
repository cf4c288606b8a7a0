/*
 * Keeps up to a fixed number of entries in an LRU cache, each wrapped in an ExpiringValue that
 * yields null once its time-to-live passes. get removes such stale slots, and put reuses an
 * existing slot and restarts its clock.
 */
package xy.ixbero.android.cache

import android.support.v4.util.LruCache
import java.util.concurrent.TimeUnit

/**
 * LRU-backed cache with expiring values. Wraps each value in [ExpiringValue]
 * so that reads naturally drop stale entries.
 */
open class ExpiringCache<K, T>(
    capacity: Int,
    private val defaultTtlMillis: Long = TimeUnit.HOURS.toMillis(1)
) {
    private val store = LruCache<K, ExpiringValue<T>>(capacity)

    fun get(key: K): T? {
        val slot = store.get(key) ?: return null
        val content = slot.get()
        if (content == null) {
            store.remove(key)
        }
        return content
    }

    fun put(key: K, value: T): T? {
        var replaced: T? = null
        val existing = store.get(key)
        if (existing != null) {
            // The replaced value comes back null if the old one had already expired.
            replaced = existing.get()
            existing.set(value)
        } else {
            val slot = ExpiringValue<T>(defaultTtlMillis)
            slot.set(value)
            store.put(key, slot)
        }
        return replaced
    }

    fun clear() {
        store.evictAll()
    }
}
