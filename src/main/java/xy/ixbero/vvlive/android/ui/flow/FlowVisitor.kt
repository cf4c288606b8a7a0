/*
 * Visitor with a single callback that receives a detail fragment.
 */
package xy.ixbero.vvlive.android.ui.flow

interface FlowVisitor {

    fun visitDetail(view: FlowDetailFragment)
}
