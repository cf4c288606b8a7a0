/*
 * Drives a short "complete your profile" form: it pre-fills avatar, nickname, birthday and gender
 * from the logged-in user, then fills blanks from a third-party profile cached in ObjectCache. An
 * avatar picked from the gallery or downloaded from the third-party profile reaches cropAfter,
 * which stores it in the editor and previews it. Submitting validates the form, copies the values
 * into the editor and passes it to presenter.bindUser. The presenter then reports back through
 * onLoadStart, onError or refresh. The presenter must be set before the commit button is tapped.
 */
package xy.ixbero.vvlive.android.ui.user

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioGroup
import butterknife.BindView
import butterknife.ButterKnife
import cn.finalteam.rxgalleryfinal.RxGalleryFinal
import cn.finalteam.rxgalleryfinal.rxbus.RxBusResultDisposable
import cn.finalteam.rxgalleryfinal.rxbus.event.ImageRadioResultEvent
import cn.finalteam.rxgalleryfinal.ui.RxGalleryListener
import cn.finalteam.rxgalleryfinal.ui.base.IRadioImageCheckedListener
import com.base.ui.util.DensityUtil
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import retrofit2.HttpException
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.base.dialog.ProgressDialog
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.MainActivity
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.media.CacheDirs
import xy.ixbero.vvlive.android.media.FileFetcher
import xy.ixbero.vvlive.android.model2.Attachment
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.account.UserProfile
import xy.ixbero.vvlive.android.util.ErrorCodeException as RequestException
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.user.UserManager
import ixbero.vvlive.android.view.LabelEditLayout
import ixbero.vvlive.android.view.LabelLayout

class PersonLiteModifyFragment : LazyFragment(), View.OnClickListener,
        IRadioImageCheckedListener,
        DatePickerDialog.OnDateSetListener,
        UserContract3.UserView {
    @BindView(R.id.avatar)
    lateinit var avatar: ImageView
    @BindView(R.id.nickname)
    lateinit var nickname: LabelEditLayout
    @BindView(R.id.sex)
    lateinit var sex: RadioGroup
    @BindView(R.id.birthday)
    lateinit var birthday: LabelLayout
    @BindView(R.id.commit)
    lateinit var commit: Button

    /**
     * Set only through setPresenter, either via attachPresenter or by the presenter itself;
     * submitProfile throws if it was never set.
     */
    private lateinit var presenter: UserContract3.UserActions

    /**
     * Holds the in-flight third-party avatar download, so a later gallery pick or view destruction
     * can cancel it before it overwrites the avatar.
     */
    private var thirdAvatarLoading: Disposable? = null
    /**
     * Created lazily in onLoadStart and dropped in onError, so the next load builds a fresh
     * dialog.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Collects the avatar, nickname, gender and birthday that are finally handed to
     * presenter.bindUser.
     */
    private val editor = RelationUserBuilder()
    /**
     * Backs the date picker; its defaults are used when the birthday text cannot be parsed.
     */
    private val birthDate = BirthDate()
    private var thirdPartyInfo: UserProfile? = null

    /**
     * The cast throws on null or on any object that is not a UserActions.
     */
    fun attachPresenter(presenter: Any?) {
        setPresenter(presenter as UserContract3.UserActions)
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_person_modify_lite
    }

    override fun initData() {
        // Without a root view nothing is bound, and every later access to the lateinit views would
        // throw.
        val view = rootView ?: return
        ButterKnife.bind(this, view)
        avatar.setOnClickListener(this)
        commit.setOnClickListener(this)
        birthday.setOnClickListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setTitle("完善个人资料")
        (activity as LifecycleActivity).supportActionBar?.setDisplayHomeAsUpEnabled(false)
        (ObjectCache.getInstance()["thirdTokenKey"] as? UserProfile)?.let {
            thirdPartyInfo = it
        }

        StatTracker.trackPersonalInfoLite()
        // Unregistered in onDestroyView so the gallery does not call back into a dead fragment.
        RxGalleryListener.getInstance().setRadioImageCheckedListener(this)

        // The account's own values are shown first, so the default birthday and the third-party
        // data only fill what is still empty. For example, with no birthday the field shows
        // "1991-1-1".
        UserManager.instance.user?.let {
            showUserInfo(it)
        }
        if (birthday.contentView?.text.isNullOrEmpty()) {
            birthday.contentView?.text = birthDate.toString()
        }

        loadThirdPartyInfo()
    }

    private fun loadThirdPartyInfo() {
        thirdPartyInfo?.let { profile ->
            val user = UserManager.instance.user
            profile.avatar?.let { avatar ->
                val oldAvatar = user?.getHeadImageUrl()
                // A third-party avatar is used only when the account has no head image yet. The
                // download lands in a temp file and is then passed to cropAfter(file) like a gallery pick.
                if (oldAvatar.isNullOrEmpty() and avatar.isNotEmpty()) {
                    // Every download writes to the same temp path, so a new fetch replaces the
                    // previous file.
                    val localPath = CacheDirs.getTempFile("third.jpg").absolutePath
                    thirdAvatarLoading = FileFetcher.getInstance()
                            .fetch(avatar, localPath)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally(Action { thirdAvatarLoading = null })
                            .subscribeBy { cropAfter(it) }
                }
            }
            // Overwrites the nickname field only when the account has no nickname of its own.
            profile.nickname?.let { nickname ->
                if (!nickname.isNullOrEmpty() && user?.nickname.isNullOrEmpty()) {
                    this.nickname.editView.setText(nickname)
                }
            }
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        RxGalleryListener.getInstance().setRadioImageCheckedListener(null)
        thirdAvatarLoading?.let {
            it.dispose()
            thirdAvatarLoading = null
        }
    }

    override fun isActivityFinish(): Boolean {
        return true
    }

    // Shows the chosen avatar file and keeps it for the upload
    override fun cropAfter(file: Any?) {
        thirdAvatarLoading?.let {
            it.dispose()
            thirdAvatarLoading = null
        }

        // The attachment is created on the first pick and reused afterwards; only its localPath
        // changes.
        if (editor.avatarSource == null) {
            editor.avatarSource = Attachment()
        }
        editor.avatarSource?.run {
            // The string form of the argument is used as the path, whatever its type.
            localPath = file.toString()
            // Previews the image as a 48dp circle, with the default avatar shown while loading and
            // on failure.
            AppComponentHolder.appc
                    .getGlideRequests()
                    .load(localPath)
                    .placeholder(R.drawable.ic_default_avatar)
                    .error(R.drawable.ic_default_avatar)
                    .override(DensityUtil.dp(48), DensityUtil.dp(48))
                    .circleCrop()
                    .into(avatar)
        }
    }

    override fun onClick(v: View?) {
        when {
            // Compares by identity against the bound views; clicks from any other view are
            // ignored.
            v === avatar -> pickAvatar()
            v === commit -> {
                submitProfile()
            }
            v === birthday -> {
                showBirthdayPicker()
            }
        }
    }

    class AvatarPickCallback internal constructor() : RxBusResultDisposable<ImageRadioResultEvent>() {
        override fun onEvent(res: ImageRadioResultEvent?) {
            onImageSelected(res as ImageRadioResultEvent?)
        }

        protected fun onImageSelected(imageRadioResultEvent: ImageRadioResultEvent?) {
        }
    }

    /**
     * The month is zero-based, as the date picker uses it, and toString adds one, so 1991/0/1
     * prints as "1991-1-1". dateSet stops showBirthdayPicker from parsing the text again.
     */
    class BirthDate {
        var year: Int = 1991
        var month: Int = 0
        var day: Int = 1
        var dateSet = false

        override fun toString(): String {
            return "$year-${month + 1}-$day"
        }
    }

    override fun setPresenter(presenter: UserContract3.UserActions) {
        this.presenter = presenter
    }

    /**
     * Reuses the existing dialog if there is one and shows it again at each load start.
     */
    override fun onLoadStart() {
        (progressDialog
                ?: ProgressDialog(context, 0, null, false, null).apply {
                    progressDialog = this
                    setMessage("正在上传资料...")
                }).show()
    }

    /**
     * The dialog is always dismissed; a tip is shown only for user errors. ApiException text comes
     * from ErrorMessages by errcode, HttpException adds its HTTP status message and code, and
     * RequestException adds its userMessage.
     */
    override fun onError(userError: Boolean, e: Throwable?) {
        progressDialog?.run {
            dismiss()
            progressDialog = null
        }
        if (userError) {
            when (e) {
                is ApiException -> {
                    tip("资料提交失败，请重试 (${ErrorMessages.getAuthMessage(e.error.errcode)})")
                }
                is HttpException -> {
                    tip("资料提交失败，请重试 - ${e.message()} ${e.code()}")
                }
                is RequestException -> {
                    tip("资料提交失败，请重试 - ${e.userMessage}")
                }
                else -> {
                    tip("资料提交失败，请重试")
                }
            }
        }
    }

    fun pickAvatar() {
        activity?.let { host ->
            RxGalleryFinal.with(host).image().radio().crop()
                    .imageLoader(10).cropWithAspectRatio(512f, 512f)
                    .subscribe(AvatarPickCallback())
                    .openGallery()
        }
    }

    fun showBirthdayPicker() {
        // The text is parsed only on the first open, so that later opens start from the last
        // picked date. For example, "2000-5-20" gives year 2000, month 4 and day 20; a non-numeric
        // part makes toInt throw.
        if (!birthDate.dateSet) {
            birthday.contentView?.text?.let {
                it.toString().trim().split("-").run {
                    if (size == 3) {
                        birthDate.year = get(0).toInt()
                        birthDate.month = get(1).toInt() - 1
                        birthDate.day = get(2).toInt()
                        birthDate.dateSet = true
                    }
                }
            }
        }
        // Throws if the fragment is no longer attached to an activity.
        DatePickerDialog.newInstance(this, birthDate.year, birthDate.month, birthDate.day)
                .show(activity!!.fragmentManager, "datepicker")
    }

    /**
     * Called on success. CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and
     * removes the activities above it; the host activity is then finished.
     */
    override fun refresh() {
        tip("上传成功")
        startActivity(Intent(activity, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        })
        activity?.finish()
    }

    /**
     * monthOfYear arrives zero-based and is stored unchanged; only the displayed text adds one.
     */
    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        birthDate.year = year
        birthDate.month = monthOfYear
        birthDate.day = dayOfMonth
        birthDate.dateSet = true
        birthday.contentView?.text = birthDate.toString()
    }

    /**
     * Checks run in a fixed order: nickname of 1 to 10 characters after trimming, a birthday, a
     * gender and an avatar. The first check that fails shows its tip and nothing is submitted.
     */
    private fun submitProfile() {
        val trimmedNickName = nickname.editText.toString().trim()
        if (trimmedNickName.isEmpty() || trimmedNickName.length > 10) {
            tip("请输入昵称(不得大于10位)")
            return
        }
        val trimmedBirthDay = birthday.contentView?.text.toString().trim()
        if (trimmedBirthDay.isEmpty()) {
            tip("请选择生日")
            return
        }
        val sexId = sex.checkedRadioButtonId
        if (sexId == -1) {
            tip("请选择性别")
            return
        }
        val user = UserManager.instance.user
        // An avatar is required only when the account has no head image. A missing attachment
        // counts as having no content.
        if ((user == null || user.getHeadImageUrl().isNullOrEmpty()) && (editor.avatarSource?.hasContent() != true)) {
            tip("请设置头像")
            return
        }

        // 1 = male, 0 = female, -1 = unknown
        val id = when (sexId) {
            R.id.boy -> 1
            R.id.girl -> 0
            else -> -1
        }
        // remark carries the birthday text, idOverride the gender code and nameOverride the
        // nickname.
        editor.run {
            nameOverride = trimmedNickName
            idOverride = id
            remark = trimmedBirthDay
        }
        presenter.bindUser(editor)
    }

    private fun showUserInfo(data: User) {
        AppComponentHolder.appc
                .getGlideRequests()
                .load(data.getHeadImageUrl())
                .placeholder(R.drawable.ic_default_avatar)
                .error(R.drawable.ic_default_avatar)
                .override(DensityUtil.dp(48), DensityUtil.dp(48))
                .circleCrop()
                .into(avatar)
        nickname.editView.setText(data.nickname)
        birthday.contentView?.text = data.birthday

        // Any other gender value leaves both buttons unchecked, which submitProfile rejects.
        when (data.gender) {
            1 -> sex.check(R.id.boy)
            0 -> sex.check(R.id.girl)
        }

        // The listener is attached after the pre-check above, so pre-filling raises no tip.
        // hasChecked limits the warning to the first change the user makes.
        sex.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            private var hasChecked = false

            override fun onCheckedChanged(sex: RadioGroup?, id: Int) {
                if (!hasChecked)
                    tip("性别提交后，将无法再修改")
                hasChecked = true
            }
        })
    }

    override fun getUserInfo(): User {
        // Falls back to an empty User when nobody is logged in.
        return UserManager.instance.user ?: User()
    }
}
