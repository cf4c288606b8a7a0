/*
 * Wires an AddOrderFragment's dependencies from an AddOrderModule and an AppComponent. Builder
 * collects both, build rejects a missing one, and the constructor builds a chain of providers
 * once. inject then pulls an AddOrderPresenter and a String from them and hands both to the
 * fragment. The view, presenter and string providers are memoized, so every fragment injected
 * through one component instance gets the same presenter and name, while the DelegatingProvider
 * calls getApi on each get.
 */
package xy.ixbero.vvlive.android.component;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import xy.ixbero.vvlive.android.auth.ApiService;
import xy.ixbero.vvlive.android.di.provider.AddOrderModule;
import xy.ixbero.vvlive.android.di.provider.OrderViewFactory;
import xy.ixbero.vvlive.android.di.provider.StringProviderFactory;
import xy.ixbero.vvlive.android.ui.order.AddOrderContract;
import xy.ixbero.vvlive.android.ui.order.AddOrderFactory;
import xy.ixbero.vvlive.android.ui.order.AddOrderFragment;
import xy.ixbero.vvlive.android.ui.order.AddOrderPresenter;

public final class AddOrderComponent implements AddOrderFragmentInjector {
  private Provider<AddOrderContract.View> presenterProvider;

  private Provider<ApiService> repositoryProvider;

  private Provider<AddOrderPresenter> viewModelProvider;

  private Provider<String> stringProvider;

  private AddOrderComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    // Built before viewModelProvider because that factory receives this provider; reordering would
    // hand it a null field.
    this.presenterProvider = DoubleCheck.provider(OrderViewFactory.create(builder.module));

    this.repositoryProvider = new DelegatingProvider(builder.parentComponent);

    this.viewModelProvider =
        DoubleCheck.provider(AddOrderFactory.create(presenterProvider, repositoryProvider));

    this.stringProvider = DoubleCheck.provider(StringProviderFactory.create(builder.module));
  }

  @Override
  public void inject(AddOrderFragment fragment) {
    injectAddOrderFragment(fragment);
  }

  private AddOrderFragment injectAddOrderFragment(AddOrderFragment instance) {
    xy.ixbero.vvlive.android.ui.order.AddOrderFragmentInjector.injectPresenter(instance, viewModelProvider.get());
    xy.ixbero.vvlive.android.ui.order.AddOrderFragmentInjector.injectName(instance, stringProvider.get());
    return instance;
  }

  private static class DelegatingProvider implements Provider {

    @Override
    public Object get(){
      // No caching here: each get asks the AppComponent afresh, and a null result becomes a
      // NullPointerException carrying the message below.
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
    private AddOrderModule module;

    private AppComponent parentComponent;

    private Builder() {}

    /**
     * Checks the module before the parent, so with both missing the message names AddOrderModule.
     */
    public AddOrderFragmentInjector build() {
      if (module == null) {
        throw new IllegalStateException(AddOrderModule.class.getCanonicalName() + " must be set");
      }
      if (parentComponent == null) {
        throw new IllegalStateException(
            AppComponent.class.getCanonicalName() + " must be set");
      }
      return new AddOrderComponent(this);
    }

    public Builder initialize(AddOrderModule module) {
      // A null module fails here with NullPointerException rather than later in build.
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    public Builder appComponent(AppComponent parentComponent) {
      this.parentComponent = Preconditions.checkNotNull(parentComponent);
      return this;
    }
  }
}
