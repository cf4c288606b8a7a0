package xy.ixbero.android.lifecycle.host

import com.d.a.b_2
import xy.ixbero.android.lifecycle.Consumer

interface ConsumerHost<P : Any> : Consumer<P> {
    fun <T> createHostConsumer(): b_2<T>
}
