/*
 * Hosts the wallet page and two recharge pages in one content container. The launch extra picks
 * the first page shown, and a back press on a recharge page returns to the wallet.
 */
package xy.ixbero.vvlive.android.ui.user

import android.os.Bundle
import android.support.v4.app.Fragment

class WalletActivity : SingleFragmentActivity() {
    private val myWalletFragment by lazy { MyWalletFragment() }
    /**
     * Each page is created once and reused. Its presenter gets account 0 here and 2 for diamonds.
     */
    private val depositFragment by lazy { DepositRechargeFragment().also { DepositPresenter(it).account = 0 } }
    protected val diamondDepFragment by lazy { DiamondRechargeFragment().also { DepositPresenter(it).account = 2 } }


    /**
     * On a recharge page, back shows the wallet and is consumed. On the wallet it returns false,
     * so the default back handling runs.
     */
    override fun handleFragmentBack(current: Fragment): Boolean {
        return if (current != myWalletFragment) {
            showMyWallet()
            true
        } else {
            false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra reads as -1 and, like any value other than 0 or 2, opens the wallet.
        when(intent?.getIntExtra("deposit", -1) ?: -1) {
            0 -> showDeposit()
            2-> showDiamondDeposit()
            else -> showMyWallet()
        }
    }

    /**
     * commitAllowingStateLoss lets the swap proceed even after state is saved. The same lazy
     * instance is reused on every call.
     */
    fun showMyWallet() {
        val transaction = supportFragmentManager.beginTransaction()
            .replace(contentId, myWalletFragment)
        transaction.commitAllowingStateLoss()
    }

    fun showDeposit() {
        val transaction = supportFragmentManager.beginTransaction()
            .replace(contentId, depositFragment)
        transaction.commitAllowingStateLoss()
    }

    fun showDiamondDeposit() {
        val transaction = supportFragmentManager.beginTransaction()
            .replace(contentId, diamondDepFragment)
        transaction.commitAllowingStateLoss()
    }

    companion object

}
