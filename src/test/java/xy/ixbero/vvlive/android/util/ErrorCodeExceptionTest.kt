/*
 * Checks that userMessage is the third constructor argument for code 10013, but a fixed text for
 * code 80001.
 */
package xy.ixbero.vvlive.android.util

import org.junit.Assert.assertEquals
import org.junit.Test

class ErrorCodeExceptionTest {

    @Test
    fun theUserSeesTheDescriptionExceptForAFailedSend() {
        assertEquals("进入房间失败", ErrorCodeException(10013, "group not found", "进入房间失败").userMessage)
        assertEquals("您输入的内容发送失败", ErrorCodeException(80001, "dirty words", "IMSDK, Send message").userMessage)
    }
}
