/*
 * Supplies the ActionHandler that AppModule returns from getPushAction(). get() delegates to
 * provideServiceManager, which throws NullPointerException when the module yields null.
 */
package xy.ixbero.vvlive.android.di.provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import xy.ixbero.vvlive.android.service.ActionHandler;

public final class ServiceManagerFactory implements Factory<ActionHandler> {
  private final AppModule module;

  public ServiceManagerFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public ActionHandler get() {
    return provideServiceManager();
  }

  /**
   * Nothing is cached, so each call reads the module again and sharing depends on what it returns.
   */
  public ActionHandler provideServiceManager() {
    return Preconditions.checkNotNull(module.getPushAction(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ActionHandler> create(AppModule module) {
    return new ServiceManagerFactory(module);
  }
}
