/*
 * Supplies the App held by an AppModule through Dagger's Factory interface. Each get() call
 * returns module.getApp(), and a null result is turned into a NullPointerException.
 */
package xy.ixbero.vvlive.android.di.provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import xy.ixbero.vvlive.android.service.App;

public final class AppInstanceFactory implements Factory<App> {
  private final AppModule module;

  public AppInstanceFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public App get() {
    return provideApp();
  }

  /**
   * Nothing is cached here, so the module is asked again on every call.
   */
  public App provideApp() {
    return Preconditions.checkNotNull(module.getApp(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<App> create(AppModule module) {
    return new AppInstanceFactory(module);
  }
}
