package xy.ixbero.android.lifecycle.provider

import com.d.a.b_2

interface ConsumerProvider<P : Any> {
    fun <T> createConsumer(): b_2<T>
}
