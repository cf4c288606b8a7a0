/*
 * Exception type the key-value store raises when a key has no stored value.
 */
package xy.ixbero.vvlive.android.db

class CacheException(msg: String?, e: Throwable?) : Exception(msg, e)
