/*
 * Supplies the AddOrderContract.View held by an AddOrderModule. get() delegates to
 * provideOrderView, which returns module.getView() and throws NullPointerException if that value
 * is null.
 */
package xy.ixbero.vvlive.android.di.provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import xy.ixbero.vvlive.android.ui.order.AddOrderContract.View;

public final class OrderViewFactory implements Factory<View> {
  private final AddOrderModule module;

  public OrderViewFactory(AddOrderModule module) {
    this.module = module;
  }

  @Override
  public View get() {
    return provideOrderView();
  }

  /**
   * The view is read from the module on every call and is not stored here.
   */
  public View provideOrderView() {
    return Preconditions.checkNotNull(module.getView(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<View> create(AddOrderModule module) {
    return new OrderViewFactory(module);
  }
}
