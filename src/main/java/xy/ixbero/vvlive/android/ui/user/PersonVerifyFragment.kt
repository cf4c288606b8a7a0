/*
 * Builds a personal identity-verification form that collects a real name, an ID number and cropped
 * front and back photos of the ID card into one shared verifyModel. Tapping either photo records
 * which side is being picked in `side` and then opens a single-image crop picker. The crop result
 * arrives through cropAfter because the fragment registers itself with the RxGalleryListener
 * singleton. Commit validates everything on the main thread and calls presenter.submit(), which
 * reads the same object back through `state`. Loading, error and success are reported back through
 * the VerifyView callbacks onLoadStart, onError and refreshUserInfo.
 */
package xy.ixbero.vvlive.android.ui.user

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife

import cn.finalteam.rxgalleryfinal.RxGalleryFinal
import cn.finalteam.rxgalleryfinal.rxbus.RxBusResultDisposable
import cn.finalteam.rxgalleryfinal.rxbus.event.ImageRadioResultEvent
import cn.finalteam.rxgalleryfinal.ui.RxGalleryListener
import cn.finalteam.rxgalleryfinal.ui.base.IRadioImageCheckedListener

import com.bumptech.glide.request.RequestOptions
import org.jetbrains.anko.backgroundDrawable

import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.dialog.CustomDialog
import xy.ixbero.android.base.dialog.ProgressDialog
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.model2.Attachment
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.user.UserInfoContract.UserInfoState as VerifyInfo
import xy.ixbero.vvlive.android.ui.user.UserInfoContract.UserInfoPresenterContract as VerifyPresenter
import xy.ixbero.vvlive.android.ui.user.UserInfoContract.UserInfoView as VerifyView
import ixbero.vvlive.android.view.LabelEditLayout

/**
 * Shows front and back ID photos picked through RxGalleryFinal, checks the typed fields, and hands the same
 * verifyModel to the presenter via verifyInfo.
 */
class PersonVerifyFragment : LazyFragment(), View.OnClickListener,
        IRadioImageCheckedListener, VerifyView {


    @BindView(R.id.realname)
    lateinit var realname: LabelEditLayout
    @BindView(R.id.id_card)
    lateinit var idCard: LabelEditLayout
    @BindView(R.id.front)
    lateinit var frontIdCard: ImageView
    @BindView(R.id.back)
    lateinit var backIdCard: ImageView

    @BindView(R.id.commit)
    lateinit var commit: Button

    /**
     * The model's fields are reused for this form: nickname holds the real name, signature holds
     * the ID number, avatar holds the front photo and background holds the back photo.
     */
    private val verifyModel = VerifyInfo()
    private var loadingDialog: ProgressDialog? = null
    /**
     * Tells cropAfter which photo slot a crop result belongs to; it must be set before the picker
     * opens.
     */
    private var side: Side = Side.FRONT

    private lateinit var frontHolder: PhotoHolder
    private lateinit var backHolder: PhotoHolder

    /**
     * Assigned through setPresenter; a commit click before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var presenter: VerifyPresenter

    /**
     * Finds the photo view and the hint text inside one card's container by scanning only its
     * direct children. If several children match, the last one of each kind wins. Because Button
     * extends TextView, a button child would also be taken as the tip. A container with no
     * ImageView or no TextView leaves that lateinit unset, and touching it later throws.
     */
    private class PhotoHolder(itemView: ViewGroup) {

        private val container = itemView

        lateinit var pic: ImageView
        lateinit var tip: TextView
        init {
            val childCount = container.childCount
            for (i in 0 until childCount) {
                val child = container.getChildAt(i)
                when (child) {
                    is ImageView -> {
                        pic = child
                    }
                    is TextView -> {
                        tip = child
                    }
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_person_verify
    }

    override fun initData() {
        val rootView = rootView
        if (rootView != null) {
            // Binding must happen before the listeners and holders below, since they all read the
            // bound views.
            ButterKnife.bind(this, rootView)

            commit.setOnClickListener(this)
            frontIdCard.setOnClickListener(this)
            backIdCard.setOnClickListener(this)

            // Each holder wraps the parent of its ImageView, so a layout must give both photos a
            // ViewGroup parent; otherwise the cast throws ClassCastException.
            val frontParent = frontIdCard.parent as ViewGroup
            frontHolder = PhotoHolder(frontParent)

            val backParent = backIdCard.parent as ViewGroup
            backHolder = PhotoHolder(backParent)

        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setTitle("身份认证")

        // The listener is a process-wide singleton, so this registration is paired with the
        // clearing in onDestroyView to stop it holding this fragment's destroyed views.
        RxGalleryListener.getInstance().setRadioImageCheckedListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        RxGalleryListener.getInstance().setRadioImageCheckedListener(null)
    }

    override fun isActivityFinish(): Boolean {
        return true
    }

    /**
     * The picked side decides which Attachment gets the cropped file path, created lazily on first
     * use, and which holder displays it. Glide loads the file centered inside the ImageView over a
     * default background. The hint is detached from its parent on the first crop; on later crops
     * its parent is null, so nothing is removed twice.
     */
    override fun cropAfter(result: Any?) {
        val path = result.toString()
        val viewAssist = when (side) {
            Side.FRONT -> {
                if (verifyModel.avatar == null) {
                    verifyModel.avatar = Attachment()
                }
                verifyModel.avatar?.localPath = path

                frontHolder
            }
            Side.BACK -> {
                if (verifyModel.background == null) {
                    verifyModel.background = Attachment()
                }
                verifyModel.background?.localPath = path

                backHolder
            }
        }

        viewAssist.pic.backgroundDrawable = ContextCompat.getDrawable(context!!, R.drawable.ic_default_pic)
        AppComponentHolder.appc.getGlideRequests().load(path).apply(RequestOptions().centerInside()).into(viewAssist.pic)

        val tip = viewAssist.tip
        val tipParent = tip.parent
        if (tipParent != null && tipParent is ViewGroup) {
            tipParent.removeView(tip)
        }
    }

    override fun onClick(v: View?) {
        if (v == frontIdCard) {
            showFrontPicker()
        } else if (v == backIdCard) {
            showBackPicker()
        } else if (v == commit) {
            // The checks run in order and stop at the first failure, showing one tip each: name,
            // then ID number, then front photo, then back photo.
            val realname = realname.editText.toString()
            verifyModel.nickname = realname.trim()

            val idCard = idCard.editText.toString()
            verifyModel.signature = idCard.trim()

            val inputRealname = verifyModel.nickname
            val inputIdCard = verifyModel.signature

            if (inputRealname.isNullOrEmpty()) {
                tip("请填写真实姓名")
                return
            }

            // Only length is checked: a 15-character number is rejected, while an 18- or
            // 19-character one passes.
            if (inputIdCard.isNullOrEmpty() || inputIdCard.length < 18) {
                tip("请填写正确的身份证号")
                return
            }

            if (verifyModel.avatar == null || !verifyModel.avatar!!.hasContent()) {
                tip("请选择身份证 正面照")
                return
            }

            if (verifyModel.background == null || !verifyModel.background!!.hasContent()) {
                tip("请选择身份证 反面照")
                return
            }

            presenter.submit()
        }
    }

    override fun onLoadStart() {
        // One dialog is created lazily and reused for later submissions, since onError and
        // refreshUserInfo only dismiss it.
        if (loadingDialog == null) {
            loadingDialog = ProgressDialog(context, 0, null, false, null).apply {
                setMessage("请稍候...")
            }
        }

        loadingDialog?.show()
    }

    override fun setPresenter(presenter: VerifyPresenter) {
        this.presenter = presenter
    }

    /**
     * The dialog is dismissed in every case, but a tip appears only when hasHandled is true; for
     * an ApiException the tip includes its errcode.
     */
    override fun onError(hasHandled: Boolean, e: Throwable?) {
        loadingDialog?.dismiss()
        if (hasHandled) {
            if (e is ApiException) {
                tip("上传失败 " + e.error.errcode)
            } else {
                tip("上传失败")
            }
        }
    }

    override val state: VerifyInfo
        get() = verifyModel

    /**
     * Called after a successful submit: the OK button finishes the host activity, which closes the
     * form.
     */
    override fun refreshUserInfo() {
        loadingDialog?.dismiss()

        val builder = CustomDialog.Builder(context)
        builder.setTitle(R.string.dialog_title_tip)
        builder.setMessage("身份信息已提交，请等待审核结果。")
        builder.setPositiveButton(R.string.dialog_btn_ok, DialogInterface.OnClickListener { _, _ ->
            activity?.finish()
        })
        builder.show()
    }

    fun showFrontPicker() {
        val context = context ?: return
        // Must be set before opening the picker so cropAfter(result) fills the matching side.
        side = Side.FRONT

        RxGalleryFinal.with(context)
                .image()
                .radio()
                .hidePreview()
                .crop()
                .imageLoader(10)
                .cropCompressionQuality(70)
                .subscribe(FrontPickSubscriber())
                .openGallery()

    }

    /**
     * Same picker configuration as the front side, but results are routed to the back slot.
     */
    fun showBackPicker() {
        val context = context ?: return
        side = Side.BACK
        RxGalleryFinal.with(context)
                .image()
                .radio()
                .hidePreview()
                .crop()
                .imageLoader(10)
                .cropCompressionQuality(70)
                .subscribe(BackPickSubscriber())
                .openGallery()
    }

    private enum class Side {
        FRONT, BACK
    }

    class FrontPickSubscriber : RxBusResultDisposable<ImageRadioResultEvent>() {

        override fun onEvent(event: ImageRadioResultEvent) {
        }
    }

    class BackPickSubscriber : RxBusResultDisposable<ImageRadioResultEvent>() {

        override fun onEvent(event: ImageRadioResultEvent?) {

        }
    }
}
