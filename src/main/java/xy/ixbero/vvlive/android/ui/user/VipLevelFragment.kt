/*
 * Shows the signed-in user's consumption level: level labels, total spend, the spend still needed
 * for the next level, and a gradient progress bar. The views are first filled from the cached
 * user. Then a refreshed user is fetched, and only after that is the threshold list requested;
 * each of these stages binds the views again. The level helpers read the field my rather than
 * their argument, so my is assigned before each bind. Until the thresholds arrive the helpers
 * answer 0, so the bar stays empty and the remaining points read 0.
 */
package xy.ixbero.vvlive.android.ui.user

import android.content.Intent
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife
import com.base.ui.util.DensityUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.backgroundDrawable
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.user.UserManager

class VipLevelFragment : LazyFragment() {

    @BindView(R.id.level)
    lateinit var level: TextView

    @BindView(R.id.level_cost)
    lateinit var cost: TextView

    @BindView(R.id.progress)
    lateinit var progress: View

    @BindView(R.id.base_level)
    lateinit var baseLevel: TextView

    @BindView(R.id.to_level)
    lateinit var toLevel: TextView

    @BindView(R.id.announcement)
    lateinit var announcement: TextView

    @BindView(R.id.deposit)
    lateinit var deposit: View

    private val levelDrawable = LevelProgressDrawable()

    override fun getLayoutId(): Int {
        return R.layout.layout_vip_level
    }

    /**
     * Binds the views to the inflated root and installs the level drawable as the progress view's
     * background. With no root view, nothing is bound.
     */
    override fun initData() {
        rootView?.let { view ->
            ButterKnife.bind(this, view)
            progress.backgroundDrawable = levelDrawable
            // Opens the wallet with the extra deposit set to 0, which WalletActivity maps to its
            // deposit page, and closes the current activity.
            deposit.setOnClickListener {
                startActivity(Intent(activity, WalletActivity::class.java).putExtra("deposit", 0))
                activity?.finish()
            }
        }
    }

    private lateinit var my: User

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setTitle("我的消费等级")
        UserManager.instance
            .user
            ?.let {
                my = it
                bindUserInfo(it)
            }
        // The refreshed user replaces the cached one before the thresholds are requested, so
        // loadThresholds always finds my already set.
        UserManager.instance
            .refreshUser()
            .compose(createConsumer())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy { user ->
                my = user
                bindUserInfo(user)
                loadThresholds()
            }
    }

    /**
     * The announcement reuses toLevel.text, so it must be set after toLevel. The drawable's level
     * is the 0-100 percent from getProgressPercent.
     */
    private fun bindUserInfo(user: User) {
        level.text = "Lv.${user.vipLevel}"
        cost.text = "财富值: ${user.wallet?.totalSpend}"
        baseLevel.text = "Lv.${user.vipLevel}"
        toLevel.text = "Lv.${user.vipLevel + 1}"
        announcement.text = "还差${getPointsToNextLevel()}财富值可以升级到${toLevel.text}"
        levelDrawable.level = getProgressPercent()
    }

    private fun getCurrentLevel(): Int {
        return my.vipLevel
    }

    private fun getPreviousLevel(): Int {
        return my.vipLevel - 1
    }

    /**
     * Returns the threshold at the current level minus total spend, or 0 when there is no spend or
     * no thresholds yet. With thresholds [0, 100, 500, 2000], vipLevel 2 and spend 320, this gives
     * 500 - 320 = 180.
     */
    private fun getPointsToNextLevel(): Int {
        val spend = my.wallet?.totalSpend?.toInt() ?: return 0
        levelThresholds ?: return 0
        return getThresholdForLevel(getCurrentLevel()) - spend
    }

    /**
     * Places the spend between the thresholds at the previous and current level. In the same
     * example the span is 500 - 100 = 400, and progress is (320 - 100) * 100 / 400 = 55. A zero
     * span returns 0 instead of dividing by zero; this happens before thresholds load or when both
     * levels fall past the end of the list.
     */
    private fun getProgressPercent(): Int {
        val curLevelPoints = getThresholdForLevel(getCurrentLevel()) - getThresholdForLevel(getPreviousLevel())
        if (curLevelPoints == 0) {
            return 0
        }
        val wealth = my.wallet?.totalSpend ?: 0L
        val progress = (wealth.toInt() - getThresholdForLevel(getPreviousLevel())) * 100 / curLevelPoints
        return progress
    }

    private var levelThresholds: List<Int>? = null

    // Levels past the end of the list use the last threshold.
    private fun getThresholdForLevel(i: Int): Int {
        // Missing thresholds count as 0, and so do negative indexes, such as the previous level -1
        // of level 0.
        val thresholds = levelThresholds ?: return 0
        if (i < 0) {
            return 0
        } else if (i >= thresholds.size) {
            return thresholds[thresholds.lastIndex]
        }
        return thresholds[i]
    }

    /**
     * Fetches the threshold list, stores it, and binds the stored user again on the main thread.
     */
    private fun loadThresholds() {
        AppComponentHolder.appc.getApi().getVipLevels()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy { thresholds ->
                levelThresholds = thresholds
                bindUserInfo(my)
            }
    }

    // Rounded bar filled with a gradient up to the drawable's level (0-100).
    class LevelProgressDrawable : Drawable() {

        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val intrinsicWidth = DensityUtil.dp(24)
        private val intrinsicHeight = DensityUtil.dp(24)

        private var backgroundRect = RectF()
        private var progressRect = RectF()

        private var shader: Shader? = null

        init {
            paint.style = Paint.Style.FILL
        }

        override fun getIntrinsicHeight(): Int {
            return intrinsicHeight
        }

        override fun getIntrinsicWidth(): Int {
            return intrinsicWidth
        }

        override fun onBoundsChange(bounds: Rect) {
            // Rebuilt on every bounds change so the gradient spans the current width horizontally
            // at mid height. It uses three colors at 0, 0.5 and 1, and is clamped beyond those
            // stops.
            shader = LinearGradient(0f, bounds.centerY().toFloat(), bounds.width().toFloat(), bounds.centerY().toFloat(),
                intArrayOf(0xFFFB8C00.toInt(), 0xFFF34141.toInt(), 0xFFB523E8.toInt()),
                floatArrayOf(0f, .5f, 1f), Shader.TileMode.CLAMP)
            backgroundRect.set(bounds)
            // The progress rect copies the background, and then only its right edge is cut to the
            // level.
            progressRect.set(backgroundRect)
            updateProgressRect()
        }

        private fun updateProgressRect() {
            // Scales the right edge by level / 100; for example, a right edge of 300 at level 55
            // gives 165.
            progressRect.right = backgroundRect.right * level / 100
        }

        /**
         * Drawable.setLevel calls this when the level changes. After the rect is recomputed and a
         * redraw is requested, returning true reports that the look changed.
         */
        override fun onLevelChange(level: Int): Boolean {
            updateProgressRect()
            invalidateSelf()
            return true
        }

        override fun draw(canvas: Canvas) {
            // One paint serves both passes. The grey track clears the shader, then the fill sets
            // the gradient shader, which paints instead of the grey color. The corner radius is
            // centerY, which is half the height when the bounds start at top 0.
            canvas.drawRoundRect(backgroundRect, backgroundRect.centerY(), backgroundRect.centerY(), paint.apply {
                color = 0xFFE7E7E7.toInt()
                shader = null
            })
            canvas.drawRoundRect(progressRect, progressRect.centerY(), progressRect.centerY(), paint.apply {
                shader = this@LevelProgressDrawable.shader
            })
        }

        override fun setAlpha(alpha: Int) {

        }

        /**
         * Translucent because the rounded ends leave transparent corners.
         */
        override fun getOpacity(): Int {
            return PixelFormat.TRANSLUCENT
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {

        }


    }
}
