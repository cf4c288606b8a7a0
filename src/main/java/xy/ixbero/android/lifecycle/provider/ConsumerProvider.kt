/*
 * Hands out an RxLifecycle LifecycleTransformer for any element type T.
 */
package xy.ixbero.android.lifecycle.provider

import com.trello.rxlifecycle2.LifecycleTransformer

interface ConsumerProvider<P : Any> {
    fun <T> createConsumer(): LifecycleTransformer<T>
}
