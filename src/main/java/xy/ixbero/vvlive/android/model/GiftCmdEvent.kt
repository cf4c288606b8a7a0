package xy.ixbero.vvlive.android.model

import com.tencent.livesdk.ILVCustomCmd

/**
 * 礼物消息事件
 */
class GiftCmdEvent(cmd: ILVCustomCmd) : CustomCmdHolder(cmd)
