/*
 * Checks that RxBus delivers an event only to subscribers of its type and only if posted after
 * they subscribed, so "before" reaches no one.
 */
package xy.ixbero.android.util

import org.junit.Test

class RxBusTest {

    @Test
    fun subscribersGetOnlyEventsOfTheirTypePostedWhileSubscribed() {
        val bus = RxBus()
        bus.post("before")
        val strings = bus.observeOfType(String::class.java).test()
        // javaObjectType gives java.lang.Integer, the boxed class that post(7) carries.
        val numbers = bus.observeOfType(Int::class.javaObjectType).test()
        bus.post("room")
        bus.post(7)
        strings.assertValues("room")
        numbers.assertValues(7)
    }
}
