/*
 * Carries a custom push message's content for posting on RxBus.
 */
package xy.ixbero.android.push

class MessagePayload(val customData: String)
