/*
 * Produces the list presenter by asking the FlowModel to wrap a FlowPresenter taken from the given
 * provider, and fails fast if the model returns null.
 */
package xy.ixbero.vvlive.android.ui.flow;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class FlowPresenterFactory implements Factory<FlowContracts.FlowListPresenter>{

	private final FlowModel module;


	private final Provider<FlowPresenter> viewModelProvider;


	@Override
	public FlowContracts.FlowListPresenter get(){
		return providePresenter();
	}

	public FlowPresenterFactory(FlowModel module,Provider<FlowPresenter> viewModelProvider){
		this.module = module;
		this.viewModelProvider = viewModelProvider;
	}

	/**
	 * Each call pulls a fresh value from viewModelProvider; in FlowComponentImpl the DoubleCheck
	 * wrapper around this factory means it runs once per component.
	 */
	public FlowContracts.FlowListPresenter providePresenter(){
		return Preconditions.checkNotNull(module.asPresenter(viewModelProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
	}

	public static Factory<FlowContracts.FlowListPresenter> create(FlowModel module,Provider<FlowPresenter> viewModelProvider){
		return new FlowPresenterFactory(module, viewModelProvider);
	}
}
