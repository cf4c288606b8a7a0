/*
 * Maps server error codes to Chinese user-facing messages. Each domain lookup (auth, payment,
 * order, activity, room, follow) checks its own codes first and falls through to getMessage for
 * the shared ones. getMessage returns the code itself as text when nothing matches, so every
 * lookup yields a string. getCode pulls a number out of a throwable, and showUnblockDialog offers
 * a shortcut to the settings screen.
 */
package xy.ixbero.vvlive.android.auth

import android.content.Context
import android.content.DialogInterface
import org.jetbrains.anko.intentFor
import retrofit2.HttpException
import xy.ixbero.android.base.dialog.CustomDialog
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.ui.SettingActivity

object ErrorMessages {

    /**
     * Codes are grouped by their leading three digits, which match the HTTP status in the section
     * labels. For example, 999 matches no branch and comes back as "999".
     */
    fun getMessage(code: Int): String = when (code) {
        // request
        400001 -> "必要参数为空"
        400002 -> "参数格式错误"
        400003 -> "对象已存在"
        // auth
        401001 -> "TOKEN过期"
        401002 -> "用户已被禁用"
        // 403
        403001 -> "限制访问"
        403002 -> "上传文件可能涉及违规内容"
        // 404
        404001 -> "对象不存在"
        // 405
        405001 -> "HTTP方法不正确"
        // 500
        500001 -> "内部服务器错误"
        500002 -> "内部数据库错误"
        else -> "$code"
    }

    /**
     * 账号认证
     */
    fun getAuthMessage(code: Int): String = when (code) {
        // This overrides getMessage's text for the same code, so 400002 reads differently
        // depending on which lookup is used.
        400002 -> "参数错误"
        400101 -> "用户不存在"
        400102 -> "手机号码错误"
        400103 -> "验证码错误"
        400104 -> "发送验证码次数超过限制"
        400105 -> "发送验证码频率超过限制"
        400106 -> "账号或密码错误"
        400107 -> "账号已存在"
        400108 -> "修改密码错误"
        400109 -> "手机未验证"
        400113 -> "昵称已存在，请更换"
        else -> getMessage(code)
    }

    /**
     * payment
     */
    fun getPaymentMessage(code: Int): String = when (code) {
        400002 -> "参数错误"
        400401 -> "支付渠道错误"
        400402 -> "支付渠道已配置"
        400403 -> "余额不足"
        400404 -> "支付状态无效"
        400405 -> "微信支付暂不支持"
        400406 -> "未设置提现账户"
        // Codes 400417 to 400419 also appear in getActivityMessage, and here 400417 has its own
        // wording.
        400417 -> "活动已经参加过了"
        400418 -> "参与活动失败"
        400419 -> "用户无参与活动资格"
        400420 -> "账户不正确"
        400421 -> "礼物不存在"
        400422 -> "礼物包裹不存在"
        400423 -> "提现金额不符合规范"
        else -> getMessage(code)
    }

    /**
     * 订单
     */
    fun getOrderMessage(code: Int): String = when (code) {
        400002 -> "参数错误"
        400201 -> "流程指令错误"
        400202 -> "订单状态错误"
        400408 -> "优惠券无效"
        400409 -> "优惠券已过期"
        400410 -> "优惠券已使用"
        // This replaces the shared not-found text for 404001, but only within order lookups.
        404001 -> "无法找到匹配的服务或已被禁用、服务品类不存在或已被禁用"
        else -> getMessage(code)
    }

    /**
     * 活动
     */
    fun getActivityMessage(code: Int): String = when (code) {
        400412 -> "活动编码无效"
        400413 -> "活动编码已使用"
        400414 -> "活动已过期"
        400415 -> "活动还没有开始"
        400416 -> "活动不存在"
        400417 -> "用户已参与过该活动"
        400418 -> "参与活动失败"
        400419 -> "用户无参与活动资格"
        else -> getMessage(code)
    }

    /**
     * 空间
     */
    fun getRoomMessage(code: Int): String = when (code) {
        // getRoomMessage(404001) is not listed here, so it falls through to the shared not-found
        // text.
        400600 -> "未开房间号发送心跳包"
        400601 -> "房间状态已过期 SEQ"
        400602 -> "房间号不存在"
        400603 -> "无相关权限操作房间"
        400604 -> "加入房间密码错误"
        400605 -> "被踢出房间期间，无法加入房间"
        400606 -> "没有权限踢人"
        400607 -> "被踢人是管理员，无权限"
        400608 -> "不是房主，无法设置管理员"
        400609 -> "已经在房间内"
        400610 -> "闭麦中，不能上麦"
        400611 -> "该麦上已经有用户"
        400612 -> "麦上没有该用户"
        400613 -> "无权抱人下麦"
        400614 -> "用户不在房间内"
        400615 -> "不是管理人员，无法公屏禁言"
        400616 -> "房主不能换麦"
        400617 -> "房主不能下麦"
        400618 -> "房间尚未开放，房主正在赶来的路上"
        400619 -> "未申请资质"
        else -> getMessage(code)
    }

    /**
     * 关注
     */
    fun getFollowMessage(code: Int): String = when (code) {
        // 状态/错误码
        400701 -> "已关注"
        400702 -> "已拉黑"
        else -> getMessage(code)
    }

    /**
     * For an ApiException this gives the HTTP status, not the server errcode. Any other throwable
     * gives 0.
     */
    fun getCode(e: Throwable): Int {
        return when (e) {
            is ApiException -> e.error.statusCode
            is HttpException -> e.code()
            else -> 0
        }
    }

    /**
     * A null context shows nothing. The confirm button opens SettingActivity, and cancel only
     * closes the dialog.
     */
    fun showUnblockDialog(context: Context?) {
        if (context != null) {
            val builder = CustomDialog.Builder(context)
            builder.setTitle(R.string.dialog_title_tip)
                    .setMessage(R.string.msg_remove_blacklist)
                    .setPositiveButton("去解除", DialogInterface.OnClickListener { _, _ ->
                        context.startActivity(context.intentFor<SettingActivity>())
                    })
                    .setNegativeButton(R.string.dialog_btn_cancel, null)
                    .show()
        }
    }
}
