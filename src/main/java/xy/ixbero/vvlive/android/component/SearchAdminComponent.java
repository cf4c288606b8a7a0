/*
 * Injects one search presenter into both a SearchActivity and an AdminAddFragment, built from a
 * ViewModule and an AppComponent. initialize chains the module's SearchView and the AppComponent's
 * ApiService into ModelFactory, then memoizes that result as a SearchContract.SearchPresenter.
 * Because both inject methods read the same memoized provider, an activity and a fragment injected
 * through one component instance share a single presenter object. build requires both inputs
 * before constructing.
 */
package xy.ixbero.vvlive.android.component;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import xy.ixbero.vvlive.android.auth.ApiService;
import xy.ixbero.vvlive.android.di.provider.UiComponentFactory;
import xy.ixbero.vvlive.android.di.provider.ViewModule;
import xy.ixbero.vvlive.android.ui.ModelFactory;
import xy.ixbero.vvlive.android.ui.SearchActivity;
import xy.ixbero.vvlive.android.ui.SearchActivityInjector;
import xy.ixbero.vvlive.android.ui.SearchContract;
import xy.ixbero.vvlive.android.ui.SearchPresenterImpl;
import xy.ixbero.vvlive.android.ui.chating.AdminAddFragment;
import xy.ixbero.vvlive.android.ui.chating.AdminAddFragmentInjector;

public final class SearchAdminComponent implements SearchAndAdminInjector {
  private Provider<SearchContract.SearchView> viewProvider;

  private Provider<ApiService> repositoryProvider;

  private Provider<SearchPresenterImpl> viewModelProvider;

  private Provider<SearchContract.SearchPresenter> presenterProvider;

  private SearchAdminComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    this.viewProvider = DoubleCheck.provider(UiComponentFactory.create(builder.module));

    this.repositoryProvider = new DelegatingProvider(builder.parentComponent);

    // Left unmemoized on its own; caching happens only through the wrapper on the next line.
    this.viewModelProvider = ModelFactory.create(viewProvider, repositoryProvider);

    // The raw Provider cast lets the SearchPresenterImpl provider be stored as a SearchPresenter
    // provider. DoubleCheck then makes the first get create the instance, and every later get,
    // from either inject method, returns it.
    this.presenterProvider = DoubleCheck.provider((Provider) viewModelProvider);
  }

  @Override
  public void inject(SearchActivity activity) {
    injectSearchActivity(activity);
  }

  @Override
  public void inject(AdminAddFragment fragment) {
    injectAdminAddFragment(fragment);
  }

  private SearchActivity injectSearchActivity(SearchActivity instance) {
    // Whichever of the two inject methods runs first creates the presenter.
    SearchActivityInjector.injectPresenter(instance, presenterProvider.get());
    return instance;
  }

  private AdminAddFragment injectAdminAddFragment(AdminAddFragment instance) {
    AdminAddFragmentInjector.injectPresenter(instance, presenterProvider.get());
    return instance;
  }

  private static class DelegatingProvider implements Provider {

    @Override
    public Object get(){
      // Each get calls getApi again; a null from it becomes a NullPointerException with the
      // message below.
      return provideRepository();
    }

    private final AppComponent component;

    DelegatingProvider(AppComponent s) {
      this.component = s;
    }

    public ApiService provideRepository() {
      return Preconditions.checkNotNull(
          component.getApi(), "Cannot return null from a non-@Nullable component method");
    }
  }

  public static final class Builder {
    private ViewModule module;

    private AppComponent parentComponent;

    private Builder() {}

    public SearchAndAdminInjector build() {
      // The module is checked first, so with neither set the error names ViewModule.
      if (module == null) {
        throw new IllegalStateException(ViewModule.class.getCanonicalName() + " must be set");
      }
      if (parentComponent == null) {
        throw new IllegalStateException(
            AppComponent.class.getCanonicalName() + " must be set");
      }
      return new SearchAdminComponent(this);
    }

    public Builder viewModule(ViewModule module) {
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    public Builder appComponent(AppComponent parentComponent) {
      this.parentComponent = Preconditions.checkNotNull(parentComponent);
      return this;
    }
  }
}
