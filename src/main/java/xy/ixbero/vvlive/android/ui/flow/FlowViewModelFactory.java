/*
 * Builds a FlowPresenter by passing the view to its constructor, then setting its API service and
 * repository fields through FlowViewModelInjector. Each get creates a new instance and pulls from
 * all three providers, so any sharing depends on how those providers are wrapped.
 */
package xy.ixbero.vvlive.android.ui.flow;

import dagger.internal.Factory;
import javax.inject.Provider;
import xy.ixbero.vvlive.android.auth.ApiService;
import xy.ixbero.vvlive.android.model2.Post;

public final class FlowViewModelFactory implements Factory<FlowPresenter>{

	private final Provider<FlowContracts.FlowListView> viewProvider;


	private final Provider<ApiService> serviceProvider;


	private final Provider<Post> repositoryProvider;


	@Override
	public FlowPresenter get(){
		return provideViewModel();
	}

	public FlowViewModelFactory(Provider<FlowContracts.FlowListView> viewProvider,Provider<ApiService> serviceProvider,Provider<Post> repositoryProvider){
		this.viewProvider = viewProvider;
		this.serviceProvider = serviceProvider;
		this.repositoryProvider = repositoryProvider;
	}

	public FlowPresenter provideViewModel(){
		// The service and repository are set only after construction, so the FlowPresenter
		// constructor cannot rely on them.
		FlowPresenter instance = new FlowPresenter(viewProvider.get());
		FlowViewModelInjector.injectService(instance, serviceProvider.get());
		FlowViewModelInjector.injectRepository(instance, repositoryProvider.get());
		return instance;
	}

	public static Factory<FlowPresenter> create(Provider<FlowContracts.FlowListView> viewProvider,Provider<ApiService> serviceProvider,Provider<Post> repositoryProvider){
		return new FlowViewModelFactory(viewProvider, serviceProvider, repositoryProvider);
	}
}
