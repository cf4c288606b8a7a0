/*
 * Hosts the order-flow screen as a single fragment and provides a static starter. start maps the
 * caller's Role to an integer idRole extra and stores the order in ObjectCache under "order"
 * before launching. createFragment reads idRole back, passes it to OrderFlowFragment as an
 * argument and creates an OrderFlowPresenter bound to that fragment.
 */
package xy.ixbero.vvlive.android.ui.order.flow

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import org.jetbrains.anko.intentFor

import xy.ixbero.android.base.app.SingleFragmentActivity
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.message.Role
import xy.ixbero.vvlive.android.model2.ServiceOrder

class SingleOrderFlowActivity : SingleFragmentActivity() {

    private var presenter: OrderFlowContract.Presenter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun createFragment(): OrderFlowFragment {
        window.setBackgroundDrawable(null)
        // A missing extra defaults to 1, so a role other than Guest or Liver ends up as 1; the
        // value 0, which skips the argument, comes only from a null intent.
        var idRole = intent?.getIntExtra("idRole", 1) ?: 0
        val fragment = OrderFlowFragment()
        presenter = OrderFlowPresenter(fragment)
        if(idRole > 0) {
            fragment.arguments = Bundle().apply {
                putInt("idRole", idRole)
            }
        }
        return fragment
    }

    override fun initContent() {

    }



    companion object Launcher {

        fun start(context: Context, order: ServiceOrder, role: Role) {
            val intent = context.intentFor<SingleOrderFlowActivity>()
            when {
                role == Role.Guest -> {
                    intent.putExtra("idRole", 2)
                }
                role == Role.Liver -> {
                    intent.putExtra("idRole", 1)
                }
            }
            // The order goes through the shared cache rather than the intent, and it is stored
            // before startActivity runs.
            ObjectCache.getInstance().put("order", order)
            // starting from a non-activity context needs a new task
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

    }
}
