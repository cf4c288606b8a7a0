/*
 * Runtime exception carrying a numeric code and a description, plus a user-facing message picked
 * from the code.
 */
package xy.ixbero.vvlive.android.util

class ErrorCodeException : RuntimeException {
    val code: Int
    val desc: String
    var userMessage: String
        private set

    constructor(code: Int, message: String?, desc: String) : super(message) {
        this.code = code
        this.desc = desc
        // Code 80001 gets a fixed message, and every other code shows desc.
        this.userMessage = when (code) {
            80001 -> "您输入的内容发送失败"
            else -> desc
        }
    }
}
