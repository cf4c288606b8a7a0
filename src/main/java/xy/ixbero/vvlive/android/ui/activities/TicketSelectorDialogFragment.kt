/*
 * Shows a bottom sheet where the user picks one coupon from a list supplied by the caller. The
 * inner TicketListFragment is never added to a fragment manager. Instead, the dialog forwards its
 * own create, view and activity lifecycle calls to it and returns that fragment's view as its own.
 * Callers set the tickets, the current selection and a listener beforehand, and onResume renders
 * them. The listener fires at most once, because both a click and dismissal clear it.
 */
package xy.ixbero.vvlive.android.ui.activities

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import butterknife.ButterKnife
import xy.ixbero.android.base.app.BottomSheetFragment
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.Coupon

class TicketSelectorDialogFragment : BottomSheetFragment() {

    private val ticketsFragment = TicketListFragment()
    private var ticketSelectedListener: OnTicketSelectedListener? = null
    private var selectedTicket: Coupon? = null
    private var tickets: List<Coupon>? = null

    fun setSelectedTicket(ticket: Coupon?) {
        selectedTicket = ticket
    }

    fun setTickets(tickets: List<Coupon>?) {
        this.tickets = tickets
    }

    fun setListener(listener: OnTicketSelectedListener?) {
        ticketSelectedListener = listener
    }

    interface OnTicketSelectedListener {
        fun onTicketSelected(position: Int, ticket: Coupon)
    }

    fun getListener(): OnTicketSelectedListener? {
        return ticketSelectedListener
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before the forwarded calls, since the inner fragment takes its context from
        // this parent.
        ticketsFragment.setParentFragment(this)
        ticketsFragment.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return ticketsFragment.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ticketsFragment.onViewCreated(view, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        ticketsFragment.onActivityCreated(savedInstanceState)
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        // Dropping the listener keeps a dismissed sheet from reporting a pick.
        ticketSelectedListener = null
    }

    override fun onResume() {
        super.onResume()

        val tickets = this.tickets
        // No tickets shows an empty list with nothing selected.
        if (tickets == null) {
            ticketsFragment.showTickets(true, mutableListOf())
            ticketsFragment.selectPosition(-1)
        } else {
            ticketsFragment.showTickets(true, tickets)
            // Matching uses equals. For example, tickets [A, B, C] with B selected gives 1, and a
            // selection missing from the list gives -1.
            val position = tickets.indexOfFirst { o ->
                o == selectedTicket
            }
            ticketsFragment.selectPosition(position)
        }

    }

    class TicketListFragment : AbsTicketsFragment() {

        private var parentFragment: Fragment? = null


        fun setParentFragment(parentFragment: Fragment?) {
            this.parentFragment = parentFragment
        }

        override fun getContext(): Context {
            // The fragment is not attached itself, so it borrows the parent's context. If neither
            // has one, the !! throws.
            return parentFragment?.context ?: super.getContext()!!
        }

        override fun onItemClick(position: Int) {
            // A missing adapter or item ends the click silently.
            val adapter = adapter ?: return
            val item = adapter.getItem(position) as Coupon? ?: return

            val parent = parentFragment
            if (parent is TicketSelectorDialogFragment) {
                val listener = parent.getListener()
                listener?.onTicketSelected(position, item)
                // Cleared after the first pick so further taps report nothing.
                parent.setListener(null)
            }

        }

        override fun getLayoutId(): Int {
            return R.layout.layout_ticket_selector
        }

        override fun initData() {
            val rootView = rootView ?: return
            list = ButterKnife.findById(rootView, R.id.list)
            // Gives the sheet's content an opaque background colour.
            rootView.background = ColorDrawable(ContextCompat.getColor(context, R.color.windowBackground))
        }
    }
}
