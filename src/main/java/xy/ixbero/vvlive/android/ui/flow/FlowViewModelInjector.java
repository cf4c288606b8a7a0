/*
 * Sets the API service and the Post repository directly on a FlowPresenter's fields, so those
 * fields must stay reachable from this package.
 */
package xy.ixbero.vvlive.android.ui.flow;

import xy.ixbero.vvlive.android.auth.ApiService;
import xy.ixbero.vvlive.android.model2.Post;

public final class FlowViewModelInjector{
	public static void injectService(FlowPresenter target,ApiService s){
		target.api = s;
	}

	public static void injectRepository(FlowPresenter target,Post p){
		target.flow = p;
	}
}
