package xy.ixbero.android.base.app

import android.app.Activity

/**
 * 处理标准返回操作的接口
 */
interface BackHandler {
    /**
     * 处理返回操作，返回是否已处理
     */
    fun handleBack(activity: Activity?): Boolean
}
