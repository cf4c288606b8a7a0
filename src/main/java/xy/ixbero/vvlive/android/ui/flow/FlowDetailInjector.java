/*
 * Passes a presenter to a FlowDetailFragment through its setPresenter.
 */
package xy.ixbero.vvlive.android.ui.flow;

public final class FlowDetailInjector{
	public static void injectPresenter(FlowDetailFragment target,FlowContracts.FlowListPresenter p){
		target.setPresenter(p);
	}
}
