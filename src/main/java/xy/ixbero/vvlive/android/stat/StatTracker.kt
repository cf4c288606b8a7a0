/*
 * Sends custom key-value events to StatService, each under a fixed event name, with an "action"
 * property and sometimes a "data" property. init stores the application context once, and every
 * track method reads it. Calling a track method before init therefore throws
 * UninitializedPropertyAccessException from the lateinit field. Methods without arguments send
 * null instead of a property set, so those events carry only their name.
 */
package xy.ixbero.vvlive.android.stat

import android.annotation.SuppressLint
import android.content.Context
import com.tencent.stat.StatService
import java.util.Properties

/**
 * The static-context lint warning is suppressed because init stores only the application context,
 * which lives as long as the process.
 */
@SuppressLint("StaticFieldLeak")
object StatTracker {
    /**
     * Makes init a one-shot: the first context passed is kept and later calls change nothing.
     */
    private var initialized: Boolean = false
    private lateinit var context: Context

    fun init(context: Context) {
        if (!initialized) {

            initialized = true
            // Storing applicationContext instead of the argument means an Activity passed here is
            // not held by this object.
            this.context = context.applicationContext
        }
    }

    fun trackStarts() {
        StatService.trackCustomKVEvent(context, "starts", null)
    }

    fun trackLogin(action: String) {
        // Properties is Hashtable-backed, so setProperty would throw NullPointerException on a
        // null value; the non-null String parameters rule that out here.
        val prop = Properties()
        prop.setProperty("action", action)
        StatService.trackCustomKVEvent(context, "logins", prop)
    }

    fun trackLoginSuccess(action: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        StatService.trackCustomKVEvent(context, "login_success", prop)
    }

    fun trackRegisterAccount(action: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        StatService.trackCustomKVEvent(context, "register_account", prop)
    }

    fun trackRegisterAccountSuccess(action: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        StatService.trackCustomKVEvent(context, "register_account_success", prop)
    }

    fun trackPersonalInfoLite() {
        StatService.trackCustomKVEvent(context, "personal_info_lite", null)
    }

    fun trackOrderSource(action: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        StatService.trackCustomKVEvent(context, "order_source", prop)
    }

    /**
     * Both properties are always set, so an empty data string is still sent as a present key with
     * an empty value.
     */
    fun trackOrderRequest(action: String, data: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        prop.setProperty("data", data)
        StatService.trackCustomKVEvent(context, "order_request", prop)
    }

    fun trackOrderSubmit(action: String, data: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        prop.setProperty("data", data)
        StatService.trackCustomKVEvent(context, "order_submit", prop)
    }

    fun trackOrderPayment(action: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        StatService.trackCustomKVEvent(context, "order_payment", prop)
    }

    fun trackOrderPaymentSuccessful(action: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        StatService.trackCustomKVEvent(context, "order_payment_successful", prop)
    }

    fun trackTalentApply(action: String, data: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        prop.setProperty("data", data)
        StatService.trackCustomKVEvent(context, "talent_apply", prop)
    }

    fun trackTalentApplySubmit(action: String, data: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        prop.setProperty("data", data)
        StatService.trackCustomKVEvent(context, "talent_apply_submit", prop)
    }

    fun trackServiceListLoad(action: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        // The event name has no underscore inside servicelist; reports must query this exact
        // string, not the method name.
        StatService.trackCustomKVEvent(context, "servicelist_load", prop)
    }

    fun trackServiceListLoadMore(action: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        // Same servicelist spelling as the load event, with loadmore written as one word.
        StatService.trackCustomKVEvent(context, "servicelist_loadmore", prop)
    }

    fun trackServiceListReload(action: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        StatService.trackCustomKVEvent(context, "servicelist_reload", prop)
    }

    fun trackOpenServiceDetail(action: String, data: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        prop.setProperty("data", data)
        StatService.trackCustomKVEvent(context, "open_service_detail", prop)
    }

    fun trackOpenUserInfo(action: String, data: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        prop.setProperty("data", data)
        StatService.trackCustomKVEvent(context, "open_user_info", prop)
    }

    fun trackRoomEnter(action: String, data: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        prop.setProperty("data", data)
        StatService.trackCustomKVEvent(context, "room_enter", prop)
    }

    fun trackDiamondDeposit(action: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        StatService.trackCustomKVEvent(context, "diamond_deposit", prop)
    }

    fun trackDiamondDepositSuccess(action: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        // Success is shortened to suc here, unlike login_success and register_account_success;
        // changing the string would record these under a new event name.
        StatService.trackCustomKVEvent(context, "diamond_deposit_suc", prop)
    }

    fun trackRoomGift(action: String, data: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        prop.setProperty("data", data)
        StatService.trackCustomKVEvent(context, "room_gift", prop)
    }

    fun trackCoupon(action: String, data: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        prop.setProperty("data", data)
        StatService.trackCustomKVEvent(context, "coupon", prop)
    }

    fun trackImUsage(action: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        StatService.trackCustomKVEvent(context, "im_usage", prop)
    }

    fun trackBannerClick(action: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        StatService.trackCustomKVEvent(context, "banner_click", prop)
    }

    fun trackSearch(action: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        StatService.trackCustomKVEvent(context, "search", prop)
    }

    fun trackSearchResultClick() {
        // No properties are sent, so which result was clicked is not recorded.
        StatService.trackCustomKVEvent(context, "search_result_click", null)
    }

    fun trackFlowAccess(action: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        StatService.trackCustomKVEvent(context, "flow_access", prop)
    }

    fun trackFlowPublish() {
        StatService.trackCustomKVEvent(context, "flow_publish", null)
    }

    fun trackFlowPublishSuccess() {
        // Also uses the suc suffix, pairing with flow_publish above.
        StatService.trackCustomKVEvent(context, "flow_publish_suc", null)
    }

    fun trackFlowFavor(action: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        StatService.trackCustomKVEvent(context, "flow_favor", prop)
    }

    fun trackFlowReply(action: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        StatService.trackCustomKVEvent(context, "flow_reply", prop)
    }

    fun trackMainTab(action: String, data: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        prop.setProperty("data", data)
        StatService.trackCustomKVEvent(context, "main_tab", prop)
    }

    fun trackRoomStateCutline(action: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        StatService.trackCustomKVEvent(context, "room_state_cutline", prop)
    }

    fun trackRoomStateReconnect(action: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        // Reconnect is shortened to reconn; cutline above uses no abbreviation.
        StatService.trackCustomKVEvent(context, "room_state_reconn", prop)
    }

    fun trackRecommendUserShow(action: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        StatService.trackCustomKVEvent(context, "recommend_user_show", prop)
    }

    fun trackRecommendUserDo(action: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        StatService.trackCustomKVEvent(context, "recommend_user_do", prop)
    }

    fun trackRandomRoom() {
        // The attempt event has no properties, while the success event below carries an action.
        StatService.trackCustomKVEvent(context, "random_room", null)
    }

    fun trackRandomRoomSuccess(action: String) {
        val prop = Properties()
        prop.setProperty("action", action)
        // Uses the suc suffix, matching diamond_deposit_suc and flow_publish_suc.
        StatService.trackCustomKVEvent(context, "random_room_suc", prop)
    }
}
