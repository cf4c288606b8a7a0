/*
 * Extension helpers for status bar appearance and the soft keyboard. applyStatusBarPadding tries
 * MIUI and Flyme reflection hooks for dark status bar icons. Then, on API 21 and up, it sets a
 * light status bar and makes the content children fit system windows. DarkModeState keeps the
 * first outcome of each vendor hook, so a failed hook is not retried.
 */
package xy.ixbero.android.base.app

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.util.Log
import xy.ixbero.android.util.Logger

fun Activity.applyStatusBarPadding() {

    val miui = setMiuiDarkIcon(window)
    val meizu = setMeizuDarkIcon(window)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        val decorView = window.decorView
        // The light status bar flag set below has effect only from API 23; API 21 and 22 get a
        // different fixed color.
        if (Build.VERSION.SDK_INT in 21..22) {
            //5.0 及 5.1 方案
            window.statusBarColor = 0xFFCCCCCC.toInt()
        } else {
            //6.0 及以后方案
            window.statusBarColor = 0xFFFFFFFF.toInt()
        }
        // This assigns rather than ORs, so any other system UI flags on the decor view are
        // cleared.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        findViewById<View>(android.R.id.content)?.let {
            val view = it as? ViewGroup
            if (view != null) {
                for (index in 0..(view.childCount - 1)) {
                    val childAt = view.getChildAt(index)
                    // Each direct child of the content view gets padding for the status bar; the
                    // range is empty when there are no children.
                    childAt.fitsSystemWindows = true
                }
            }
        }
    }
}

fun Activity.setStatusBarTransparent() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        val decorView = window.decorView
        // Layout extends under the status bar, which is then drawn transparent over it.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT
    }
}

fun View.showSoftInput(){
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.showSoftInput(this, 0)
}

fun View.hideSoftInput(){
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(this.windowToken, 0)
}


/**
 * 设置MIUI状态栏深色图标
 */
private fun setMiuiDarkIcon(window: Window): Boolean {
    // Only a recorded failure (0) skips the reflection; -1 and 1 both try again.
    if (DarkModeState.miuiSupport.get() == 0) {
        return false
    }
    var e: Exception? = null
    var result = false
    try {
        val layoutParamsClass = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
        val field = layoutParamsClass.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE")
        val darkModeFlag = field.getInt(layoutParamsClass)
        val setExtraFlags = window.javaClass.getMethod(
            "setExtraFlags", Integer.TYPE, Integer.TYPE)

        //只需要状态栏字变成深色的，所以直接用darkModeFlag
        setExtraFlags.invoke(window, darkModeFlag, darkModeFlag)
        result = true
    } catch (exec: Exception) {
        e = exec
    }

    if (e == null) {
        // compareAndSet from -1 keeps only the first outcome; later calls never change it.
        DarkModeState.miuiSupport.compareAndSet(-1, 1)
    } else {
        if (Logger.isLogEnabled()) {
            val logger = Logger.getDefault()
            logger.warn(Log.getStackTraceString(e))
        }
        DarkModeState.miuiSupport.compareAndSet(-1, 0)
    }
    return result
}

/**
 * 设置flyme状态栏深色图标
 */
private fun setMeizuDarkIcon(window: Window): Boolean {
    var result = false
    if (DarkModeState.meizuSupport.get() == 0) {
        return false
    }
    try {
        val lp = window.attributes
        val darkFlag = WindowManager.LayoutParams::class.java
            .getField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
        val meizuFlags = WindowManager.LayoutParams::class.java
            .getField("meizuFlags")
        darkFlag.isAccessible = true
        meizuFlags.isAccessible = true
        val bit = darkFlag.getInt(null)
        // The static flag bit is ORed into this window's meizuFlags, and reassigning attributes
        // makes the window apply the change.
        var value = meizuFlags.getInt(lp)
        value = value or bit
        meizuFlags.setInt(lp, value)
        window.attributes = lp
        result = true
        DarkModeState.meizuSupport.compareAndSet(-1, 1)
    } catch (e: Exception) {
        DarkModeState.meizuSupport.compareAndSet(-1, 0)
    }

    return result

}
