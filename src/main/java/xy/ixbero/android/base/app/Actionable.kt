package xy.ixbero.android.base.app

/**
 * 可激活的接口。
 */
interface Actionable {

    /**
     * 执行动作
     */
    fun perform()
}
