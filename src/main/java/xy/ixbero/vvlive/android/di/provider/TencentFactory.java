/*
 * Supplies a Tencent SDK object that AppModule.provideTencent builds from the App. Each get()
 * fetches the App from appProvider, and a null result throws NullPointerException.
 */
package xy.ixbero.vvlive.android.di.provider;

import com.tencent.tauth.Tencent;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import xy.ixbero.vvlive.android.service.App;

public final class TencentFactory implements Factory<Tencent> {
  private final AppModule module;

  /**
   * Held as a Provider rather than an App, so the App is read only when a Tencent instance is
   * requested.
   */
  private final javax.inject.Provider<App> appProvider;

  public TencentFactory(AppModule module, javax.inject.Provider<App> appProvider) {
    this.module = module;
    this.appProvider = appProvider;
  }

  @Override
  public Tencent get() {
    return provideTencent();
  }

  public Tencent provideTencent() {
    // This method caches nothing; on repeated calls the module decides whether to build a new
    // object or return an existing one.
    return Preconditions.checkNotNull(module.provideTencent(appProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Tencent> create(AppModule module, javax.inject.Provider<App> appProvider) {
    return new TencentFactory(module, appProvider);
  }
}
