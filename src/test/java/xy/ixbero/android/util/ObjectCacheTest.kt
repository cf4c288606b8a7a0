/*
 * Checks ObjectCache's singleton: get hands a value out once and then it is gone. All entries are
 * dropped eight seconds after the latest put. That timing runs on the ThreadPools handler thread's
 * looper, whose paused clock the test advances by hand.
 */
package xy.ixbero.android.util

import android.app.Application
import app.bitset.ThreadPools
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ObjectCacheTest {

    private val cache = ObjectCache.getInstance()

    @Test
    fun aValueIsHandedOverOnce() {
        cache.put("order", "o-1")
        assertEquals("o-1", cache["order"])
        assertNull(cache["order"])
    }

    @Test
    fun everythingIsDroppedEightSecondsAfterTheLastPut() {
        // The clearing is scheduled on this looper, and idleFor moves its clock forward.
        val clearer = shadowOf(ThreadPools.getHandlerThread().looper)
        cache.put("talent", "t-1")
        clearer.idleFor(Duration.ofSeconds(5))
        cache.put("coupon", "c-1")
        clearer.idleFor(Duration.ofSeconds(5))
        // At 10 s after the first put but only 5 s after the last one, t-1 is still there, and
        // reading it removes it. At 13 s, 8 s after the coupon put, everything is cleared.
        assertEquals("t-1", cache["talent"])
        clearer.idleFor(Duration.ofSeconds(3))
        assertNull(cache["coupon"])
    }
}
