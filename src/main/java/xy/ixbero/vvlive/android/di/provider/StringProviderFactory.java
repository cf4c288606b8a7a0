/*
 * Supplies the base order id String from AddOrderModule.getBaseOrderId() as a Dagger Factory. A
 * null id throws NullPointerException.
 */
package xy.ixbero.vvlive.android.di.provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class StringProviderFactory implements Factory<String> {
  private final AddOrderModule module;

  public StringProviderFactory(AddOrderModule module) {
    this.module = module;
  }

  @Override
  public String get() {
    return provideString();
  }

  /**
   * Only null is rejected; an empty string passes the check unchanged.
   */
  public String provideString() {
    return Preconditions.checkNotNull(module.getBaseOrderId(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<String> create(AddOrderModule module) {
    return new StringProviderFactory(module);
  }
}
