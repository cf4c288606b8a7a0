/*
 * Wires the flow detail fragment's presenter by hand out of providers built from a FlowModel and
 * an AppComponent. The builder demands both before build. Initialize then chains the view, API
 * service and repository providers into a FlowPresenter provider. FlowPresenterFactory turns that
 * into the presenter that visitDetail hands to a FlowDetailFragment. Because the view, repository
 * and presenter providers are wrapped in DoubleCheck, one component gives every fragment it visits
 * the same presenter.
 */
package xy.ixbero.vvlive.android.ui.flow;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import xy.ixbero.vvlive.android.auth.ApiService;
import xy.ixbero.vvlive.android.component.AppComponent;
import xy.ixbero.vvlive.android.model2.Post;

public final class FlowComponentImpl implements FlowVisitor{
	private Provider<FlowPresenter> viewModelProvider;

	private Provider<ApiService> serviceProvider;

	private Provider<Post> repositoryProvider;

	private Provider<FlowContracts.FlowListView> viewProvider;

	private Provider<FlowContracts.FlowListPresenter> presenterProvider;

	private FlowComponentImpl(FlowComponentBuilder builder){
		this.initialize(builder);
	}

	public static FlowComponentBuilder newBuilder(){
		return new FlowComponentBuilder();
	}

	private void initialize(final FlowComponentBuilder builder){
		// Order matters here: each provider must exist before the one built from it. So view,
		// service and repository come first, then the view-model provider, then the presenter
		// provider.
		this.viewProvider = DoubleCheck.provider(FlowViewFactory.create(builder.module));
		this.serviceProvider = new ApiServiceProvider(builder.appComponent);
		this.repositoryProvider = DoubleCheck.provider(FlowRepositoryFactory.create(builder.module));
		// This provider is not memoized itself, but in this class it is only read through the
		// memoized presenter provider, so one FlowPresenter is built per component.
		this.viewModelProvider = FlowViewModelFactory.create(viewProvider,serviceProvider,repositoryProvider);
		this.presenterProvider = DoubleCheck.provider(FlowPresenterFactory.create(builder.module, viewModelProvider));
	}

	@Override
	public void visitDetail(FlowDetailFragment instance){
		injectFlowDetailFragment(instance);
	}

	private FlowDetailFragment injectFlowDetailFragment(FlowDetailFragment instance){
		FlowDetailInjector.injectPresenter(instance, presenterProvider.get());
		return instance;
	}

	public static final class FlowComponentBuilder{
		private AppComponent appComponent;

		private FlowModel module;

		private FlowComponentBuilder(){}

		public xy.ixbero.vvlive.android.ui.flow.FlowVisitor build(){
			if (module == null){
				throw new IllegalStateException(FlowModel.class.getCanonicalName()+" must be set");
			}
			if (appComponent == null){
				throw new IllegalStateException(AppComponent.class.getCanonicalName()+" must be set");
			}
			return new FlowComponentImpl(this);
		}

		public FlowComponentBuilder setModule(FlowModel module){
			this.module = Preconditions.checkNotNull(module);
			return this;
		}

		public FlowComponentBuilder setAppComponent(AppComponent appComponent){
			this.appComponent = Preconditions.checkNotNull(appComponent);
			return this;
		}
	}

	/**
	 * Adapts the app component's getApi into a Provider, calling it on every get with no caching
	 * and rejecting a null result.
	 */
	private static class ApiServiceProvider implements Provider<ApiService> {
		private final AppComponent appComponent;

		ApiServiceProvider(AppComponent appComponent) {
			this.appComponent = appComponent;
		}

		@Override
		public ApiService get() {
			return provideService();
		}

		public ApiService provideService() {
			return Preconditions.checkNotNull(this.appComponent.getApi(), "Cannot return null from a non-@Nullable component method");
		}
	}

}
