/*
 * Returns a value of type T on each get call, taking no arguments.
 */
package xy.ixbero.android.supplier

interface Supplier<T> {
    fun get(): T
}
