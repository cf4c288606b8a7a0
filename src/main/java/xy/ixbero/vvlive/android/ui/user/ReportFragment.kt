/*
 * Shows a report form for a target whose type, id and optional data object are read from
 * ObjectCache, closing the activity if the type or id is missing. Reasons are fetched from the API
 * into a single-choice RecyclerView. Submit needs a chosen reason and sends it with the free-text
 * reason, type and id. The waiting dialog is shown when the request starts and dismissed through
 * onError on both failure and success.
 */
package xy.ixbero.vvlive.android.ui.user

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import retrofit2.HttpException
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.lifecycle.host.ErrorHandler
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.auth.ApiService.ReportRequest
import xy.ixbero.vvlive.android.model2.Moment
import xy.ixbero.vvlive.android.model2.NamedId
import xy.ixbero.vvlive.android.model2.Post
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.enums.Room
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.LoadingDialog
import xy.ixbero.vvlive.android.util.ErrorCodeException as UserMessageException
import ixbero.vvlive.android.view.LabelLayout

/**
 * As an ErrorHandler, onLoadStart and onError are the hooks that show and hide the waiting dialog
 * and report failures.
 */
class ReportFragment : LazyFragment(), ErrorHandler {

    @BindView(R.id.report_type)
    lateinit var reportType: LabelLayout

    @BindView(R.id.other_reason)
    lateinit var otherReason: EditText

    @BindView(R.id.reasons)
    lateinit var reasonList: RecyclerView

    @BindView(R.id.reports)
    lateinit var commit: Button

    /**
     * Filled once in onActivityReady from the cache and read later by showReportTarget and submit.
     */
    private val params: ReportParams = ReportParams()
    /**
     * Stays null until the first reason list arrives, and submit does nothing while it is null.
     */
    private var adapter: ReasonAdapter? = null
    /**
     * Built on first use with context!!, so it must first be touched while the fragment is
     * attached.
     */
    private val waiting: LoadingDialog by lazy { LoadingDialog(context!!, "正在提交...") }

    override fun getLayoutId(): Int = R.layout.layout_report

    /**
     * The views are bound only when rootView exists; without the bind, the lateinit views would
     * throw on first access.
     */
    override fun initData() {
        val view: View? = rootView
        if (view != null) {
            ButterKnife.bind(this, view)
            commit.setOnClickListener { submit() }
        }
    }

    /**
     * Example: reportType "post" with an empty or non-String targetId finishes the activity, and
     * neither reasons nor the target label are loaded.
     */
    override fun onActivityReady(savedState: Bundle?) {
        super.onActivityReady(savedState)
        val cache: ObjectCache = ObjectCache.getInstance()
        val reportType: String = cache.get("reportType") as? String ?: ""
        val reportTarget: Any? = cache.get("reportTarget")
        val targetId: String = (cache.get("targetId") as? String) ?: ""
        if (reportType.isEmpty()) {
            activity?.finish()
        } else if (targetId.isEmpty()) {
            activity?.finish()
        } else {
            setTitle("举报")
            params.targetData = reportTarget
            params.reportType = reportType
            params.targetId = targetId
            loadReasons()
            showReportTarget()
        }
    }

    /**
     * The default label stays when the data is null, the type matches no branch, or the cast
     * fails; for example, type "user" with Post data keeps it.
     */
    private fun showReportTarget() {
        var text: String = "不和谐内容"
        val data: Any? = params.targetData
        if (data == null) {
            reportType.contentView?.setText(text)
            return
        }
        when (params.reportType) {
            "post" -> {
                val post: Post? = data as? Post
                if (post != null) {
                    text = post?.publisher?.nickname + "发的动态"
                }
            }
            "user" -> {
                val user: User? = data as? User
                if (user != null) {
                    text = "用户" + user?.nickname
                }
            }
            "comment" -> {
                val moment: Moment? = data as? Moment
                if (moment != null) {
                    text = moment?.publisher?.nickname + "的动态评论"
                }
            }
            "liveroom" -> {
                val room: Room? = data as? Room
                if (room != null) {
                    text = "房间" + room?.name + " (" + room?.host?.nickname + ")"
                }
            }
            "service" -> {
                val service: ServiceItem? = data as? ServiceItem
                if (service != null) {
                    text = "服务" + service?.typeName + " (" + service?.user?.nickname + ")"
                }
            }
        }
        // Reached only when data is non-null, so every branch result, or the default, is written
        // here.
        reportType.contentView?.text = text
    }

    /**
     * The first call creates the adapter and a vertical LinearLayoutManager (orientation 1); later
     * calls only swap items. With no context, nothing is set and adapter stays null.
     */
    private fun updateReasonList(reasons: List<NamedId>) {
        val adapter: ReasonAdapter? = this.adapter
        if (adapter == null) {
            val context: Context? = getContext()
            if (context != null) {
                val adapter: ReasonAdapter = ReasonAdapter(context!!, reasons)
                reasonList.layoutManager = LinearLayoutManager(context, 1, false)
                reasonList.adapter = adapter
                this.adapter = adapter
            }
        } else {
            adapter!!.setItems(reasons)
        }
    }

    /**
     * The response goes through createConsumer, is copied by ReportListCopier, and is observed on
     * the main thread so updateReasonList can touch views.
     */
    private fun loadReasons() {
        val observable = AppComponentHolder.appc.getApi()
                .getReportReasons().compose(createConsumer<List<NamedId>>())
                .map(ReportListCopier)
                .observeOn(AndroidSchedulers.mainThread())
        observable.subscribeBy { reasons ->
            this@ReportFragment.updateReasonList(reasons)
        }
    }

    override fun onLoadStart() {
        waiting.show()
    }

    /**
     * The dialog is dismissed for every call; doNotify false, as used on success, only hides it
     * without a message.
     */
    override fun onError(doNotify: Boolean, e: Throwable?) {
        waiting.dismiss()
        if (doNotify) {
            when (e) {
                is ApiException -> {
                    // An ApiException with a null error falls back to errcode 0 for the message
                    // lookup.
                    val apiException: ApiException? = e as? ApiException
                    tip("举报失败 (${ErrorMessages.getMessage(apiException?.error?.errcode ?: 0)})")
                }
                is HttpException -> {
                    tip("举报失败 - ${e.message()} ${e.code()}")
                }
                is UserMessageException -> {
                    tip("举报失败 - ${e.userMessage}")
                }
                else -> {
                    tip("举报失败")
                }
            }
        }
    }

    /**
     * The free-text reason is sent even when empty; only the list selection is required.
     */
    private fun submit() {
        val adapter: ReasonAdapter? = this.adapter
        if (adapter != null) {
            val selectedReason: NamedId? = adapter.getSelectedReason()
            if (selectedReason == null) {
                tip("请选择举报原由")
            } else {
                val reportRequest: ReportRequest = ReportRequest()
                reportRequest.reason = otherReason.text.toString()
                reportRequest.type = params.reportType
                reportRequest.reasonId = selectedReason.id
                reportRequest.targetId = params.targetId
                val completable = AppComponentHolder.appc.getApi()
                        .addReport(reportRequest.toParams()).observeOn(AndroidSchedulers.mainThread())
                // The first callback shows the waiting dialog through onLoadStart.
                completable.subscribeBy({
                    this@ReportFragment.onLoadStart()
                }, { throwable: Throwable ->
                    var error: Throwable = throwable
                    // Wrap exceptions that map to a known API error
                    if (error !is ApiException && error is Exception) {
                        val apiError: ApiError? = ApiError.fromException(error)
                        if (apiError != null) {
                            error = ApiException(apiError, error)
                        }
                    }
                    this@ReportFragment.onError(true, error)
                }, {
                    // The activity is finished before onError(false, null) dismisses the dialog.
                    this@ReportFragment.tip("举报成功")
                    activity?.finish()
                    this@ReportFragment.onError(false, null)
                })
            }
        }
    }

    /**
     * Defaults are empty strings; onActivityReady only fills them after checking that type and id
     * are non-empty.
     */
    class ReportParams {
        var targetData: Any? = null
        var reportType: String = ""
        var targetId: String = ""
    }

    /**
     * Returns a new mutable copy, so the adapter does not hold the list instance from the
     * response.
     */
    private object ReportListCopier : Function<List<NamedId>, List<NamedId>> {

        override
        fun apply(reasons: List<NamedId>): List<NamedId> = reasons.toMutableList()
    }

    private inner class ReasonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val titleView: TextView = itemView.findViewById(android.R.id.text1)
        val checkBox: CheckedTextView = itemView.findViewById(R.id.checkbox)

        init {
            itemView.setOnClickListener(this)
        }

        /**
         * NO_POSITION is skipped; it occurs when the holder is no longer bound to an adapter
         * position.
         */
        override fun onClick(v: View) {
            val i: Int = getAdapterPosition()
            if (i != RecyclerView.NO_POSITION) {
                this@ReportFragment.adapter?.setSelectedPosition(i)
            }
        }
    }

    private inner class ReasonAdapter(context: Context, items: List<NamedId>) : BaseRecyclerAdapter<NamedId, ReasonViewHolder>(context, items) {
        /**
         * NO_POSITION means nothing is chosen yet.
         */
        private var selectedPosition: Int = RecyclerView.NO_POSITION

        /**
         * Example: moving from 2 to 5 rebinds rows 2 and 5 so only one shows checked. Tapping the
         * selected row again changes nothing, so a choice cannot be cleared.
         */
        fun setSelectedPosition(selectedPosition: Int) {
            if (this.selectedPosition != selectedPosition) {
                val oldPosition: Int = this.selectedPosition
                this.selectedPosition = selectedPosition
                notifyItemChanged(oldPosition)
                notifyItemChanged(selectedPosition)
            }
        }

        override
        fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReasonViewHolder {
            return ReasonViewHolder(inflater.inflate(R.layout.item_report_reason, parent, false))
        }

        override
        fun onBindViewHolder(holder: ReasonViewHolder, position: Int) {
            val reason: NamedId? = getItem(position)
            if (reason != null) {
                holder.titleView.text = reason!!.name
                // The check state comes from selectedPosition, so rebinding after
                // setSelectedPosition keeps only the chosen row checked.
                holder.checkBox.isChecked = isReasonSelected(position)
            }
        }

        fun isReasonSelected(position: Int): Boolean {
            return selectedPosition == position
        }

        /**
         * submit treats a null result as no selection.
         */
        fun getSelectedReason(): NamedId? {
            return getItem(selectedPosition)
        }
    }

    companion object
}
