package xy.ixbero.vvlive.android.model

import com.tencent.livesdk.ILVCustomCmd

/**
 * 自定义系统消息
 */
class SystemCmdEvent(cmd: ILVCustomCmd) : CustomCmdHolder(cmd)
