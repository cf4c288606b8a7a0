/*
 * Read-write property delegate whose value comes from a Lazy until something is assigned, after
 * which the assigned value is returned.
 */
package xy.ixbero.vvlive.android.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object LazyDelegates {
    open class LazyProperty<T>(lazy: Lazy<T>) : ReadWriteProperty<Any?, T> {
        private var value: T? = null
        private val initializer: Lazy<T> = lazy

        /**
         * Null means "not assigned", so assigning null makes reads fall back to the lazy value
         * again.
         */
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = value ?: initializer.value
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            this.value = value
        }

    }

}
