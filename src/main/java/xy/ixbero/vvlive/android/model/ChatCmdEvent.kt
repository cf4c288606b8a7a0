package xy.ixbero.vvlive.android.model

import com.tencent.livesdk.ILVCustomCmd

/**
 * 自定义聊天消息事件
 */
class ChatCmdEvent(cmd: ILVCustomCmd) : CustomCmdHolder(cmd)
