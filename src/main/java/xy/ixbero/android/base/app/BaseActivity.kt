/*
 * Activity base that splits creation into data setup, a launch check and content setup, and tracks
 * whether it is resumed. onCreate runs initData first, then checkLaunchAllowed. A refusal calls
 * onLaunchRefused, which calls finish by default, and skips initContent. The back key is offered
 * to handleKeyDown before normal key handling.
 */
package xy.ixbero.android.base.app

import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.widget.Toast

/**
 * Activity基类
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * 是否已经Resumed
     */
    var resumed: Boolean = false
        /**
         * Only onResume and onPause change it, so it is true between those two calls.
         */
        private set
    /**
     * 是否允许启动当前Activity
     */
    protected var launchAllowed: Boolean = true
        private set
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initData(savedInstanceState)
        // Kept so subclasses can check later whether content was set up; initData has already run
        // even when this is false.
        launchAllowed = checkLaunchAllowed()
        if(!launchAllowed){
            onLaunchRefused()
        }else {
            initContent()
        }
    }

    /**
     * 在初始化内容之前初始化数据
     */
    protected open fun initData(savedInstanceState: Bundle?) {

    }

    /**
     * 检查是否允许启动当前Activity
     */
    protected open fun checkLaunchAllowed(): Boolean{
        return true
    }

    /**
     * 如果无权限启动当前Activity，则调用此方法。
     * 默认实现调用[finish]。
     */
    protected open fun onLaunchRefused(){
        finish()
    }

    protected abstract fun initContent()

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only the back key reaches handleKeyDown; when that returns false, or for any other key,
        // super.onKeyDown handles the event as usual.
        return (keyCode == KeyEvent.KEYCODE_BACK && handleKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event)
    }

    /**
     * Back键回调，默认实现返回false，也可以改写[onKeyDown]
     */
    protected open fun handleKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return false
    }


    ////////////////////////小Tips/////////////////////////////////
    /**
     * 显示文本提示
     */
    fun tip(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * 显示文本提示
     */
    fun tip(@StringRes resId: Int) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
    }


}
