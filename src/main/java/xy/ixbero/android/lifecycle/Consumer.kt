/*
 * Single-method callback that receives one value of type T.
 */
package xy.ixbero.android.lifecycle

interface Consumer<T> {
    fun accept(t: T)
}
