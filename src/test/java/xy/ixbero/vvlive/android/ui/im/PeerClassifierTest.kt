package xy.ixbero.vvlive.android.ui.im

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PeerClassifierTest {

    @Test
    fun theAppAccountsAreToldApartFromUsers() {
        // system messages and order notices open the read-only chat; customer service does not
        assertTrue(PeerClassifier.isSystemPeer("10002"))
        assertTrue(PeerClassifier.isSystemPeer("10003"))
        assertFalse(PeerClassifier.isSystemPeer("10004"))
        assertFalse(PeerClassifier.isSystemPeer("10005"))
        assertFalse(PeerClassifier.isSystemPeer(null))

        // only the order notifier is a notify peer, only customer service gets the bot
        assertTrue(PeerClassifier.isNotifyPeer("10003"))
        assertFalse(PeerClassifier.isNotifyPeer("10002"))
        assertTrue(PeerClassifier.isOnlineService("10004"))
        assertFalse(PeerClassifier.isOnlineService("10002"))

        // every app account wears the officer badge, users don't
        assertTrue(PeerClassifier.instance.isSpecialPeer("10004"))
        assertTrue(PeerClassifier.instance.isSpecialPeer("10002"))
        assertFalse(PeerClassifier.instance.isSpecialPeer("10006"))
    }

    @Test
    fun titlesNameTheAccountOrFallBackToTheId() {
        assertEquals("系统消息", PeerClassifier.getPeerTitle("10002"))
        assertEquals("在线客服", PeerClassifier.getPeerTitle("10004"))
        assertEquals("10006", PeerClassifier.getPeerTitle("10006"))
    }
}
