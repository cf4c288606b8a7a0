/*
 * Shows the feed of posts by type tab, with a toolbar add action that opens CreateFlowActivity.
 * Clicking an unchecked tab unchecks the others and passes the chosen type to onTypeSelected.
 * Choosing "follow" turns off pull-to-refresh and may open the recommended users screen, which
 * calls back through onFlowFinished to reload. An empty follow list after a load error shows the
 * recommendations even when the config switch is off. Back first closes the filter, then returns
 * to the "new" type, and only after that lets the activity handle it.
 */
package xy.ixbero.vvlive.android.ui.flow

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import butterknife.BindView
import butterknife.ButterKnife
import org.jetbrains.anko.dip
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.prefs.ConfPrefs as ConfigSp
import xy.ixbero.vvlive.android.stat.StatTracker

/*
动态列表，关注列表为空时显示推荐用户
 */
class FlowingFragment : AbsFlowingFragment(), RecommendUserFragment.OnFlowFinishedListener {
    //控件
    @BindView(R.id.type_tab)
    lateinit var typeTab: ViewGroup
    //类型标签的点击监听
    private val tabClickListener = TabClickListener()

    //推荐
    private val recommendUserFragment = RecommendUserFragment()

    /**
     * Set in initData and stays null until then; if the layout has no titleBar, toolbar setup and
     * the toolbar menu are skipped.
     */
    private var toolbar: Toolbar? = null

    init {
        // 动态列表的 presenter（构造时交给本页面）
        FlowListPresenter(this)
    }

    /**
     * 是否监听总线消息
     */
    override val isListenBus: Boolean
        get() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /**
     * Runs after the base error handling. With the follow type and an empty adapter,
     * recommendations are shown with the config switch ignored; a null adapter does nothing.
     */
    override fun onError(loadMore: Boolean, t: Throwable?) {
        super.onError(loadMore, t)
        //我的关注特殊处理
        if (currentType == "follow") {
            adapter?.let {
                if (it.isEmpty) { //没有 关注的用户
                    showRecommendUsers(true)
                }
            }
        }
    }

    override fun getLayoutId() = R.layout.layout_flowing_list

    override fun initData() {
        rootView?.let {  //获取到View
            ButterKnife.bind(this, it)
            toolbar = it.findViewById(R.id.titleBar)
            refresher.setColorSchemeColors(ContextCompat.getColor(it.context, R.color.colorPrimary))

            refresher.setOnRefreshListener(this)
            toolbar?.let { toolbar ->
                toolbar.setNavigationIcon(null) //标题返回
                toolbar.setContentInsetsAbsolute(toolbar.context.dip(16), toolbar.context.dip(16))
            }

            //标签 id 由过滤类型的 id 基值与标签序号组成
            var tabIndex = 0
            // With no children the range 0..-1 is empty. Children that are not CheckedTextView are
            // skipped and do not advance tabIndex, so the third CheckedTextView gets TYPE_FLAG or
            // 2 whatever its child position.
            for (index in 0..(typeTab.childCount - 1)) {
                val childAt = typeTab.getChildAt(index)
                if (childAt is CheckedTextView) {
                    childAt.id = FlowFilterFragment.TYPE_FLAG or tabIndex
                    childAt.setOnClickListener(tabClickListener)
                    tabIndex++
                }
            }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // A null inflater marks the call from onActivityReady: the menu goes into the toolbar and
        // its clicks are routed to onOptionsItemSelected. Otherwise it is inflated into the
        // options menu as usual.
        if (inflater == null) {
            toolbar?.run {
                inflateMenu(R.menu.menu_flow_add)
                setOnMenuItemClickListener { item -> onOptionsItemSelected(item) }
            }
        } else {
            inflater.inflate(R.menu.menu_flow_add, menu)
        }
    }


    private inner class TabClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            if (v is CheckedTextView) {
                // Clicking the tab that is already checked does not reload; it only scrolls to the
                // top, posted so it runs after the list's pending work.
                if (v.isChecked) {
                    if (adapter?.isEmpty == false) {   //不为空的话，滚动到顶部
                        flowList.post {
                        flowList.scrollToPosition(0)
                        }
                    }
                } else {
                    for (i in 0..(typeTab.childCount - 1)) {
                        (typeTab.getChildAt(i) as? CheckedTextView)?.let {
                            if (it != v) { //其他标签取消选中
                                it.isChecked = false
                            }
                        }
                    }
                    v.isChecked = true

                    // tabs is indexed by what extractTagId returns for the id assigned in
                    // initData.
                    val type = tabs[FlowFilterFragment.extractTagId(v.id)]
                    onTypeSelected(type, v.text.toString())
                }
            }
        }
    }


    override fun onTypeSelected(type: String, text: String) {
        super.onTypeSelected(type, text)
        if (type == "follow") { //如果是“我的关注”
            // Pull-to-refresh stays off for the follow type, and recommendations appear here only
            // when the config switch is on.
            refresher.isEnabled = false
            showRecommendUsers(false)
        } else { //其他类型
            refresher.isEnabled = true
        }
    }

    /**
     * 推荐用户关注完成后，从头重新加载当前类型的动态
     */
    override fun onFlowFinished() {
        // Calls the base onTypeSelected directly to reload currentType, skipping this class's
        // override so the refresher state and recommendations stay as they are.
        super.onTypeSelected(currentType, "")
    }

    override fun onLazyLoad() {
        // Shows the spinner before starting the load, so the first lazy load looks like a pull
        // refresh.
        refresher.isRefreshing = true
        onRefresh()
    }



    /**
     * 显示推荐关注的用户；clickTab 为 true 时不看配置开关
     */
    private fun showRecommendUsers(clickTab: Boolean) {
        fragmentManager?.let {
            // Nothing happens when fragmentManager is null, even when clickTab is true.
            if (ConfigSp.getInstance().isShowRecomFollow || clickTab) {
                recommendUserFragment.setFlowCallback(this)
                recommendUserFragment.loadRecommendUsers(it)
            }
        }
    }

    //跳转到create页面
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.add -> startActivity(Intent(activity, CreateFlowActivity::class.java))
        }
        // The add item is not consumed here; the return value still comes from the base class.
        return super.onOptionsItemSelected(item)
    }


    /**
     * ActivityReady 创建之后的回调
     */
    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)
        presenter.start()
        toolbar?.let {
            // Passing null as the inflater sends the menu into the toolbar, as handled in
            // onCreateOptionsMenu.
            onCreateOptionsMenu(it.menu, null)
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        StatTracker.trackFlowAccess("pub")
    }

    //返回按钮--返回时，默认返回“最新动态”
    override fun handleBack(activity: Activity?): Boolean {
        // Returns true when back is handled here. For example, on the follow tab with the filter
        // closed, the type is reset to "new" and the tab with index 1 is clicked, which runs
        // TabClickListener and onTypeSelected.
        return if (filterFragment.isAdded) { //过滤界面已显示则关闭
            filterFragment.dismiss()
            true
        } else if (currentType != "new") { //不是最新的话,还原-->最新动态
            filterFragment.selectType("new")
            val id = FlowFilterFragment.TYPE_FLAG or 1
            typeTab.findViewById<View>(id).performClick() //选中最新状态
            true
        } else {
            false
        }
    }
}
