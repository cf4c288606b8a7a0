/*
 * Holds one value and the time it was set, and hides the value once more than ttl milliseconds
 * have passed.
 */
package xy.ixbero.android.cache

/**
 * Value container with expiration support.
 */
open class ExpiringValue<T>(ttl: Long) {
    private var value: T? = null
    private var timestamp: Long = 0
    /**
     * Zero or negative ttl becomes 0, which isExpired treats as never expiring.
     */
    private var ttlMillis: Long = if (ttl <= 0) 0 else ttl

    fun get(): T? {
        if (isExpired()) {
            value = null
            return null
        }
        return value
    }

    fun set(value: T) {
        this.value = value
        this.timestamp = System.currentTimeMillis()
    }

    open fun isExpired(): Boolean {
        return ttlMillis != 0L && System.currentTimeMillis() - timestamp > ttlMillis
    }
}
