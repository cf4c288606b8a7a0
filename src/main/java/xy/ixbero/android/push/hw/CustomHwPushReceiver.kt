/*
 * Subclasses the Huawei push receiver but overrides nothing, so it keeps every inherited
 * behaviour.
 */
package xy.ixbero.android.push.hw

import com.huawei.hms.support.api.push.PushReceiver

class CustomHwPushReceiver : PushReceiver(){

}
