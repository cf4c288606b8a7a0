/*
 * Carries a clicked notification's custom content for posting on RxBus.
 */
package xy.ixbero.android.push

class ClickPayload(val customData: String)
