/*
 * Feeds LiveMsgDispatcher one custom command at a time and checks the single event it posts on
 * RxBus. Codes 1795, 1796 and 1797 come out as SystemCmdEvent, GiftCmdEvent and ChatCmdEvent. The
 * code 2049, which none of these match, passes through as a CustomCmdHolder that keeps the
 * original command.
 */
package xy.ixbero.vvlive.android.service

import com.tencent.livesdk.ILVCustomCmd
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.auth.TestServer
import xy.ixbero.vvlive.android.model.ChatCmdEvent
import xy.ixbero.vvlive.android.model.CustomCmdHolder
import xy.ixbero.vvlive.android.model.GiftCmdEvent
import xy.ixbero.vvlive.android.model.SystemCmdEvent

/** Live custom commands reach the bus as the event their consumers (LiveCallManager, root LiveActivity) read. */
@RunWith(RobolectricTestRunner::class)
class LiveMsgDispatcherTest {

    init {
        TestServer.ensureStarted()
    }

    /**
     * Collects everything posted while one command is dispatched, and returns that single post.
     */
    private fun dispatch(code: Int): Any {
        val posted = ArrayList<Any>()
        // The collector is subscribed before the dispatch. It is disposed in finally, so a
        // throwing dispatch leaves no listener on the shared bus.
        val subscription = RxBus.instance.observe().subscribe { posted.add(it) }
        try {
            LiveMsgDispatcher(RuntimeEnvironment.getApplication())
                    .onNewCustomMsg(ILVCustomCmd().apply { cmd = code; param = "" }, "10006", null)
        } finally {
            subscription.dispose()
        }
        // The count is checked right after the call returns, so the post must happen within
        // onNewCustomMsg. Exactly one event per command is required.
        assertEquals(1, posted.size)
        return posted[0]
    }

    @Test
    fun theInviteTakesTheGuestUpAndTheCancelTakesItDown() {
        assertEquals(SystemCmdEvent::class.java, dispatch(1795).javaClass)   // invite: joinRoom / up to mic
        assertEquals(GiftCmdEvent::class.java, dispatch(1796).javaClass)
        assertEquals(ChatCmdEvent::class.java, dispatch(1797).javaClass)     // cancel: down to guest
        // 2049 maps to none of the three events above, so the holder must carry the same command
        // object with its code unchanged.
        val other = dispatch(2049)
        assertEquals(CustomCmdHolder::class.java, other.javaClass)
        assertEquals(2049, (other as CustomCmdHolder).cmd.cmd)
    }
}
