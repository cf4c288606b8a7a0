/*
 * Fragment base that builds its root view once, from a layout id or from createView, and keeps it
 * across view destruction. viewInflated records whether the current onCreateView built a new view.
 * initView runs every time a view is created, while initData and onActivityReady run only for a
 * freshly built view, so a reused view keeps its data.
 */
package xy.ixbero.android.base.app

import android.os.Bundle
import android.support.annotation.LayoutRes
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

abstract class BaseFragment : Fragment() {

    /**
     * 根视图
     */
    var rootView: View? = null
        private set

    private var viewInflated: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if(rootView != null){
            // The cached view is being reused, so clearing the flag makes onViewCreated and
            // onActivityCreated skip initData and onActivityReady.
            viewInflated = false
            val parent = rootView!!.parent
            (parent as? ViewGroup)?.removeView(rootView)
            return rootView
        }

        val layoutRes = getLayoutId()
        // A layout id of 0 or less means no layout; the view then comes from createView, whose
        // default returns null.
        rootView = if (layoutRes > 0) {
            inflater.inflate(layoutRes, container, false)
        } else {
            createView(inflater, container)
        }
        viewInflated = true
        return rootView;
    }

    protected open fun createView(inflater: LayoutInflater, container: ViewGroup?): View? {
        //如果要子类创建，按需要提供重写，默认实现返回null
        return null
    }

    @LayoutRes
    protected abstract fun getLayoutId(): Int


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        if (viewInflated) {
            initData()
        }
    }

    /**
     * 初始化视图
     */
    protected open fun initView() {}

    /**
     * 初始化数据
     */
    protected abstract fun initData()



    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // prepareActivity runs on every onActivityCreated, before the viewInflated check, even for
        // a reused view.
        prepareActivity(savedInstanceState)
        if (viewInflated) {
            onActivityReady(savedInstanceState)
        }
    }

    /**
     * Activity创建完成时调用
     */
    protected open fun prepareActivity(savedInstanceState: Bundle?) {

    }

    /**
     * 根视图新创建后，Activity创建完成时调用
     */
    open fun onActivityReady(savedInstanceState: Bundle?) {
    }


    /**
     * 在宿主Activity中显示文本提示
     */
    fun tip(msg: String) {
        activity?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() }
    }
}
