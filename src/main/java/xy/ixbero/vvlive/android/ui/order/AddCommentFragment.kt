/*
 * Shows a finished service order and lets the user rate and comment on it. The order comes from
 * the shared ObjectCache under the key "order" and is read in onActivityCreated. If it is missing,
 * the screen shows a tip and finishes. Otherwise bindOrder fills the price, quantity and total,
 * and loads the provider's avatar and nickname in the background. submitComment sends the rating
 * and text to the API and routes failures to onError. On success it marks the order as commented,
 * broadcasts it on RxBus and closes the screen.
 */
package xy.ixbero.vvlive.android.ui.order

import android.os.Bundle
import android.support.v7.widget.AppCompatRatingBar
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import xy.ixbero.android.lifecycle.host.ErrorHandler
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.model.OrderIdHolder
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.model2.ServiceOrder
import xy.ixbero.vvlive.android.model2.Money
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.LoadingDialog as Waiting
import xy.ixbero.vvlive.android.user.UserCache

class AddCommentFragment : LazyFragment(), ErrorHandler {

    /**
     * Created on first use, so the dialog is only built when a submission starts; onError
     * dismisses it on both failure and success.
     */
    private val waiting by lazy { Waiting(context, "请稍候") }

    @BindView(R.id.avatar)
    lateinit var avatar: ImageView

    @BindView(R.id.name)
    lateinit var name: TextView

    @BindView(R.id.talent)
    lateinit var talentName: TextView

    @BindView(R.id.price)
    lateinit var price: TextView

    @BindView(R.id.count)
    lateinit var count: TextView


    @BindView(R.id.spend)
    lateinit var spend: TextView

    @BindView(R.id.rating)
    lateinit var rating: AppCompatRatingBar

    @BindView(R.id.comment)
    lateinit var comment: EditText

    @BindView(R.id.commit)
    lateinit var commit: Button

    /**
     * Set only when the cached order exists; otherwise the activity is finished instead of being
     * bound.
     */
    private lateinit var baseOrder: ServiceOrder

    /**
     * Built from the order the first time bindOrder runs and then kept, so later bindOrder calls
     * leave the price text unchanged.
     */
    private var priceInfo: ServiceItem? = null

    override fun getLayoutId(): Int {
        return R.layout.layout_add_comment
    }

    override fun initData() {
        rootView?.let {
            ButterKnife.bind(this, it)
            commit.setOnClickListener {
                submitComment()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A missing entry, or one of another type, becomes null through the safe cast.
        val order = ObjectCache.getInstance().get("order") as? ServiceOrder
        if (order == null) {
            tip("订单信息无效")
            activity?.finish()
        } else {
            setTitle("评价")
            baseOrder = order
            bindOrder(baseOrder)
        }
    }

    private fun bindOrder(order: ServiceOrder) {
        order.type?.let {
            talentName.text = it.name
        }
        if (priceInfo == null) {
            order.let {
                val info = ServiceItem()
                info.type = it.type
                info.price = it.price
                price.text = info.priceWithUnit
                priceInfo = info
            }
        }
        count.text = "x${order.quantity}"
        spend.text = Money.formatYuan(order.amount)

        // Runs only when the order has a server user; the lookup runs on the io scheduler and the
        // avatar and name views are updated on the main thread.
        order.server?.let { user ->
            UserCache.loadUser(user.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy {
                    AppComponentHolder.appc.getGlideRequests()
                        .load(it.getHeadImageUrl())
                        .placeholder(R.drawable.ic_default_avatar)
                        .error(R.drawable.ic_default_avatar)
                        .circleCrop()
                        .into(avatar)
                    name.text = it.nickname
                }
        }
    }

    override fun onLoadStart() {
        waiting.show()
    }

    /**
     * Always dismisses the waiting dialog; the tip includes the server errcode only when the error
     * is an ApiException.
     */
    override fun onError(showTip: Boolean, e: Throwable?) {
        waiting.dismiss()
        if (showTip) {
            if (e is ApiException) {
                tip("评价失败 ${e.error.errcode}")
            } else {
                tip("评价失败")
            }
        }
    }

    private fun submitComment() {
        // toInt truncates, so a rating of 0.5 becomes 0 and is rejected just like no rating at
        // all.
        val rate = rating.rating.toInt()
        if (rate <= 0) {
            tip("请打个分吧")
            return
        }

        // The trimmed text is sent even when it is empty; only the rating is required.
        val cmt = comment.text.toString().trim()
        AppComponentHolder.appc.getApi().submitOrderComment(baseOrder.id, rate, cmt)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy({ onLoadStart() }, { e -> var error = e
                // Wrap plain exceptions that carry an API error
                if (error !is ApiException && error is Exception) {
                    val apiError = ApiError.fromException(error)
                    if (apiError != null) {
                        error = ApiException(apiError, error)
                    }
                }
                // On success, onError is called with showTip false only to dismiss the waiting
                // dialog without showing a failure tip.
                onError(true, error) }, { onError(false, null)
                tip("评价已提交")
                baseOrder.let {
                    // Marks the local order as commented with status 1 before posting its id and
                    // current orderStatus for RxBus subscribers.
                    it.setCommentStatus(1)
                    RxBus.instance.post(OrderIdHolder(it.id, it.orderStatus))
                }

                activity?.finish()
            })
    }
}
