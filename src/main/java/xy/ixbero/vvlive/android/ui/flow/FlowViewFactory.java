/*
 * Supplies the flow list view from the FlowModel's getView and throws if that returns null.
 */
package xy.ixbero.vvlive.android.ui.flow;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class FlowViewFactory implements Factory<FlowContracts.FlowListView>{

	private final FlowModel module;


	@Override
	public FlowContracts.FlowListView get(){
		return provideView();
	}

	public FlowViewFactory(FlowModel module){
		this.module = module;
	}

	/**
	 * This runs again on every get; sharing one view relies on the DoubleCheck wrapper that
	 * FlowComponentImpl adds.
	 */
	public FlowContracts.FlowListView provideView(){
		return Preconditions.checkNotNull(module.getView(), "Cannot return null from a non-@Nullable @Provides method");
	}

	public static Factory<FlowContracts.FlowListView> create(FlowModel module){
		return new FlowViewFactory(module);
	}
}
