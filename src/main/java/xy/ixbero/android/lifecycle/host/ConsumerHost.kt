/*
 * A Consumer of P that can also hand out an RxLifecycle LifecycleTransformer for any element type.
 */
package xy.ixbero.android.lifecycle.host

import com.trello.rxlifecycle2.LifecycleTransformer
import xy.ixbero.android.lifecycle.Consumer

interface ConsumerHost<P : Any> : Consumer<P> {
    fun <T> createHostConsumer(): LifecycleTransformer<T>
}
