/*
 * Checks KeyValueStore, whose put and delete return Completables and whose getters return Singles.
 * Each call is blocked on in turn, so every read sees the write before it. Values read back and
 * are replaced by a later put. Objects are stored as JSON together with their Entry fields.
 * Missing keys fail with CacheException.
 */
package xy.ixbero.vvlive.android.db

import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xy.ixbero.vvlive.android.auth.TestServer
import xy.ixbero.vvlive.android.model2.User

@RunWith(RobolectricTestRunner::class)
class KeyValueStoreTest {

    /**
     * Sets the test server's address before the App of these tests is built.
     */
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() = TestServer.ensureStarted()
    }

    @Test
    fun aValueIsReadBackAsPutAndReplaced() {
        // blockingAwait makes the write finish before the following read starts.
        KeyValueStore.put("kv_text", "first").blockingAwait()
        assertEquals("first", KeyValueStore.getValue("kv_text").blockingGet())

        KeyValueStore.put("kv_text", "second").blockingAwait()
        assertEquals("second", KeyValueStore.getValue("kv_text").blockingGet())
    }

    @Test
    fun anObjectIsStoredAsJsonWithItsEntry() {
        val user = User().apply { id = "42"; nickname = "阿杰" }
        val entry = KeyValueStore.Entry().apply { desc = "user"; int1 = 1234L }
        // This put stores the user as JSON in the entry's value, keeping the entry's desc and int1
        // beside it.
        KeyValueStore.put("kv_user", user, entry).blockingAwait()

        val read = KeyValueStore.getEntry("kv_user").blockingGet()
        assertEquals("user", read.desc)
        assertEquals(1234L, read.int1)
        assertEquals("阿杰", app.json.JsonUtils.fromJson(read.value, User::class.java).nickname)
    }

    @Test
    fun aRemovedKeyIsForgotten() {
        KeyValueStore.put("kv_gone", "x").blockingAwait()
        KeyValueStore.delete("kv_gone").blockingAwait()

        // test().await() waits for the terminal event before assertError. A deleted key and a key
        // never written fail the same way.
        KeyValueStore.getValue("kv_gone").test().await().assertError(CacheException::class.java)
        KeyValueStore.getEntry("kv_gone").test().await().assertError(CacheException::class.java)
        KeyValueStore.getValue("kv_never_put").test().await().assertError(CacheException::class.java)
    }
}
