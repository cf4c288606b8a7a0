/*
 * Supplies the SearchContract.SearchView held by a ViewModule. get() delegates to
 * provideUiComponent, which returns module.getView() and throws NullPointerException if that value
 * is null.
 */
package xy.ixbero.vvlive.android.di.provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import xy.ixbero.vvlive.android.ui.SearchContract;

public final class UiComponentFactory implements Factory<SearchContract.SearchView> {
  private final ViewModule module;

  public UiComponentFactory(ViewModule module) {
    this.module = module;
  }

  @Override
  public SearchContract.SearchView get() {
    return provideUiComponent();
  }

  public SearchContract.SearchView provideUiComponent() {
    // The view is fetched from the module on every call, and nothing is cached between calls.
    return Preconditions.checkNotNull(module.getView(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SearchContract.SearchView> create(ViewModule module) {
    return new UiComponentFactory(module);
  }
}
