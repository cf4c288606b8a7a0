/*
 * Declares bound fields on the drawing account layout for bank name, branch, city, card number and
 * verification code, and initData does no setup, so nothing here fills or reads those fields.
 */
package xy.ixbero.vvlive.android.ui.user.drawmoney

import butterknife.BindView
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.vvlive.android.R
import ixbero.vvlive.android.view.LabelEditLayout

class DrawingAccountFragment : LazyFragment() {
    @BindView(R.id.bank_name) lateinit var bankName: LabelEditLayout
    @BindView(R.id.bank_branch) lateinit var bankBranch: LabelEditLayout
    @BindView(R.id.bank_in_city) lateinit var bankCity: LabelEditLayout
    @BindView(R.id.bank_card) lateinit var bankCard: LabelEditLayout
    @BindView(R.id.verify_code) lateinit var verifyCode: LabelEditLayout

    override fun getLayoutId() = R.layout.layout_drawing_account

    override fun initData() {

    }
}
