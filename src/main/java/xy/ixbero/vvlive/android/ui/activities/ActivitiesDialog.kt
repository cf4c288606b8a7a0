/*
 * Shows a banner image in a borderless dialog, sized to fit within 85% of the device width and
 * height, and runs the banner's action when the image is tapped. bindUntilEvent must supply the
 * banner before onActivityCreated. That is where the size is computed and Glide loads the image,
 * and without a banner nothing is loaded. A tap hands any action to the push action handler and
 * then dismisses the dialog. The ErrorHandler callbacks do nothing.
 */
package xy.ixbero.vvlive.android.ui.activities

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import butterknife.ButterKnife
import xy.ixbero.android.lifecycle.host.ErrorHandler
import xy.ixbero.android.base.app.BaseDialogFragment
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.Banner
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.UiConfig

class ActivitiesDialog : BaseDialogFragment(), View.OnClickListener, ErrorHandler {
    private var imageView:ImageView? = null
    private var activity: Banner? = null

    private val glide = AppComponentHolder.appc.getGlideRequests()
    /**
     * Both caps are computed once, when the fragment is constructed, from the device size in
     * UiConfig.
     */
    private val maxWidth = (UiConfig.deviceWidth * 0.85f).toInt()
    private val maxHeight = (UiConfig.deviceHeight * 0.85f).toInt()

    fun bindUntilEvent(activity: Banner?) { this.activity = activity }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            setStyle(2, 0)
            // Color 0 is fully transparent, so only the inflated layout is visible.
            window.setBackgroundDrawable(ColorDrawable(0))
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.layout_join_activities, container, false)
        imageView = ButterKnife.findById<ImageView>(root, R.id.image)
        imageView?.setOnClickListener(this)
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.let {
            var width = it.width
            var height = it.height
            val max = if (width < maxWidth && height < maxHeight) {
                // small enough: show the image at its own size
                if (width >= 0 && height >= 0) {
                    imageView?.run {
                        layoutParams?.let { params ->
                            params.width = width
                            params.height = height
                            layoutParams = params
                            requestLayout()
                        }
                        // override makes Glide decode the image at the same size the view was just
                        // given.
                        glide.load(it.imageUrl).override(width, height).fitCenter().into(this)
                    }
                    // Returns from onActivityCreated so the scaling path below is skipped.
                    return
                }
                0
            } else {
                // The longer side is fitted to its cap, and the rate shrinks further if the other
                // side would still exceed its own cap. For example, 1000x2000 on a 1080x1920
                // device gives maxHeight 1632 and rate 0.816, for 816x1632. 2000x500 gives
                // maxWidth 918 and rate 0.459, for 918x230.
                if (width < height) maxHeight else maxWidth
            }
            var rate = if (width < height) max.toFloat() / height else max.toFloat() / width
            if (width * rate > maxWidth) rate = maxWidth.toFloat() / width
            if (height * rate > maxHeight) rate = maxHeight.toFloat() / height
            // Rounds to whole pixels; in the 2000x500 example, 500 times 0.459 is 229.5, which
            // becomes 230.
            width = Math.round(width * rate)
            height = Math.round(height * rate)
            imageView?.run {
                layoutParams?.let { params ->
                    params.width = width
                    params.height = height
                    layoutParams = params
                    requestLayout()
                }
                glide.load(it.imageUrl).override(width, height).fitCenter().into(this)
            }
        }
    }

    /**
     * With no banner bound, a tap does nothing and the dialog stays open. Otherwise the dialog is
     * dismissed in both branches, and the action is passed on first only when a context is still
     * attached.
     */
    override fun onClick(v: View?) {
        activity?.let { banner ->
            val action = banner.action
            if (action == null) {
                dismissAllowingStateLoss()
            } else {
                context?.let { ctx -> AppComponentHolder.appc.getPushAction().tryHandle(ctx, action) }
                dismissAllowingStateLoss()
            }
        }
    }

    override fun onLoadStart() {}

    override fun onError(refresh: Boolean, error: Throwable?) {}
}
