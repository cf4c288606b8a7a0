package xy.ixbero.vvlive.android.model

import com.tencent.livesdk.ILVText

// ================ Text ======================
/**
 * 文本消息事件
 */
class TextEvent(private val text: ILVText<out ILVText<*>>)
