package xy.ixbero.vvlive.android.model

import com.tencent.livesdk.ILVCustomCmd

/**
 * 自定义消息的包装
 */

open class CustomCmdHolder(val cmd: ILVCustomCmd)
