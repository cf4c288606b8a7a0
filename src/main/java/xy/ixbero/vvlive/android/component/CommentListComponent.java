/*
 * Supplies a CommentListFragment with a ServiceItem and a TalentListPresenter, built from a
 * TalentDetailModule and an AppComponent. Builder gathers both, and build refuses to proceed
 * without either. The constructor then sets up the providers once, and inject reads the item and
 * the presenter from them. Every provider apart from the ApiService delegate is memoized, so
 * repeated injections from one component share one ServiceItem and one presenter.
 */
package xy.ixbero.vvlive.android.component;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import xy.ixbero.vvlive.android.auth.ApiService;
import xy.ixbero.vvlive.android.di.provider.ConfigFactory;
import xy.ixbero.vvlive.android.di.provider.StringValueFactory;
import xy.ixbero.vvlive.android.di.provider.TalentDetailModule;
import xy.ixbero.vvlive.android.di.provider.TalentViewFactory;
import xy.ixbero.vvlive.android.model2.ServiceItem;
import xy.ixbero.vvlive.android.ui.talent.CommentListFragment;
import xy.ixbero.vvlive.android.ui.talent.CommentPresenterFactory;
import xy.ixbero.vvlive.android.ui.talent.TalentListContract;
import xy.ixbero.vvlive.android.ui.talent.TalentListPresenter;

public final class CommentListComponent implements CommentListFragmentInjector {
  private Provider<TalentListContract.View2> adapterProvider;

  private Provider<ServiceItem> repositoryProvider;

  private Provider<String> stringProvider;

  private Provider<ApiService> delegateProvider;

  private Provider<TalentListPresenter> presenterProvider;

  private CommentListComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    // repositoryProvider holds the module's ServiceItem, not a repository; it is used only for the
    // fragment's talent field.
    this.repositoryProvider = DoubleCheck.provider(ConfigFactory.create(builder.module));

    this.adapterProvider = DoubleCheck.provider(TalentViewFactory.create(builder.module));

    this.stringProvider = DoubleCheck.provider(StringValueFactory.create(builder.module));

    this.delegateProvider = new DelegatingProvider(builder.parentComponent);

    // Needs adapterProvider, stringProvider and delegateProvider already assigned, in that
    // argument order, because the factory receives them as arguments.
    this.presenterProvider =
        DoubleCheck.provider(
            CommentPresenterFactory.create(
                adapterProvider, stringProvider, delegateProvider));
  }

  @Override
  public void inject(CommentListFragment fragment) {
    injectCommentListFragment(fragment);
  }

  private CommentListFragment injectCommentListFragment(CommentListFragment instance) {
    xy.ixbero.vvlive.android.ui.talent.CommentListFragmentInjector.injectTalent(instance, repositoryProvider.get());
    // The talent item is set before the presenter. The first call here is the one that creates the
    // presenter, and later calls return it.
    xy.ixbero.vvlive.android.ui.talent.CommentListFragmentInjector.injectPresenter(instance, presenterProvider.get());
    return instance;
  }

  private static class DelegatingProvider implements Provider {

    @Override
    public Object get(){
      // Calls getApi on every get, turning a null result into a NullPointerException with the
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
    private TalentDetailModule module;

    private AppComponent parentComponent;

    private Builder() {}

    /**
     * A missing module is reported before a missing parent component.
     */
    public CommentListFragmentInjector build() {
      if (module == null) {
        throw new IllegalStateException(
            TalentDetailModule.class.getCanonicalName() + " must be set");
      }
      if (parentComponent == null) {
        throw new IllegalStateException(
            AppComponent.class.getCanonicalName() + " must be set");
      }
      return new CommentListComponent(this);
    }

    /**
     * Rejects null at once with NullPointerException.
     */
    public Builder talentDetailModule(TalentDetailModule module) {
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    public Builder appComponent(AppComponent parentComponent) {
      this.parentComponent = Preconditions.checkNotNull(parentComponent);
      return this;
    }
  }
}
