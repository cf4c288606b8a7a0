/*
 * Robolectric tests of UserCache's stored copies of user 10006, kept in KeyValueStore under
 * "tmp_u_<id>" with their expiry time in Entry.int1. storeCopy writes such a row directly and
 * empties UserCache's memory layer, so that loadUser has to consult the store. UserCache writes
 * its rows in the background, so storedExpiry polls the store until the expiry meets the test's
 * condition.
 */
package xy.ixbero.vvlive.android.user

import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xy.ixbero.vvlive.android.auth.TestServer
import xy.ixbero.vvlive.android.db.KeyValueStore
import xy.ixbero.vvlive.android.model2.User

@RunWith(RobolectricTestRunner::class)
class UserCacheTest {

    companion object {
        // a seeded user of the server stand-in
        const val ID = "10006"

        @JvmStatic
        @BeforeClass
        fun startServer() = TestServer.ensureStarted()
    }

    private fun storeCopy(nickname: String, expiresAt: Long) {
        val user = User().apply { id = ID; this.nickname = nickname }
        KeyValueStore.put("tmp_u_$ID", user, KeyValueStore.Entry().apply { int1 = expiresAt }).blockingAwait()
        // Without this, loadUser could answer from memory and the stored expiry would never be
        // consulted.
        UserCache.clearMemoryCache()
    }

    /** The expiry of the stored copy, once it meets the condition (the store writes in the background). */
    private fun storedExpiry(ready: (Long) -> Boolean): Long {
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            // A missing or failing read becomes a default Entry, so the loop keeps polling instead
            // of throwing.
            val expires = KeyValueStore.getEntry("tmp_u_$ID").onErrorReturnItem(KeyValueStore.Entry()).blockingGet().int1
            if (ready(expires)) return expires
            // Fails the test once the 5-second deadline has passed without a matching row.
            assertTrue("no stored copy in time", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
    }

    @Test
    fun aCachedUserIsKeptForThreeDays() {
        // Deleting first means any expiry that passes the check below comes from this cacheUser
        // call; a three-day row left by another test would also satisfy it >= before.
        KeyValueStore.delete("tmp_u_$ID").blockingAwait()
        val before = System.currentTimeMillis()
        UserCache.cacheUser(User().apply { id = ID; nickname = "cached" })
        val after = System.currentTimeMillis()

        // the write is asynchronous: wait for the row
        val expires = storedExpiry { it >= before }
        val threeDays = TimeUnit.DAYS.toMillis(3)
        // cacheUser ran at some time t between before and after, so t + 3 days must fall in this
        // range; for example, before=1000 and after=1005 give an expiry between 1000+259200000 and
        // 1005+259200000.
        assertTrue(expires in (before + threeDays)..(after + threeDays))
    }

    @Test
    fun aFreshCopyIsServedFromTheCache() {
        storeCopy("cached", System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1))

        assertEquals("cached", UserCache.loadUser(ID).blockingFirst().nickname)
    }

    @Test
    fun anExpiredCopyIsFetchedAgainAndStoredForThreeDays() {
        // An expiry 1 ms in the past makes the planted copy stale.
        storeCopy("cached", System.currentTimeMillis() - 1)

        val loaded = UserCache.loadUser(ID).blockingFirst()

        assertEquals(ID, loaded.id)
        // A nickname other than the planted one proves the user came from the server; the expiry
        // check below then needs more than two days left, which the stale row cannot have.
        assertTrue(loaded.nickname != "cached")
        // stored again, asynchronously, with a new expiry
        storedExpiry { it > System.currentTimeMillis() + TimeUnit.DAYS.toMillis(2) }
    }
}
