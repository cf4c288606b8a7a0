/*
 * Subclasses the Xiaomi push message receiver but overrides nothing, so it keeps every inherited
 * behaviour.
 */
package xy.ixbero.android.push.mi

import com.xiaomi.mipush.sdk.PushMessageReceiver

class CustomMiPushReceiver : PushMessageReceiver(){

}
