/*
 * Immutable pair of QQ access token and openid from login.
 */
package xy.ixbero.android.social.qq

data class QQLoginResult(val accessToken: String, val openId: String)
