/*
 * Builds a HeaderInterceptor.HeaderProvider by passing a QcAppInfoProvider to
 * module.provideApiBinding. The QcAppInfoProvider is fetched from an injected Provider on each
 * call, and a null result throws NullPointerException instead of being injected.
 */
package xy.ixbero.vvlive.android.di.provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import xy.ixbero.vvlive.android.auth.HeaderInterceptor.HeaderProvider;
import xy.ixbero.vvlive.android.service.QcAppInfoProvider;

public final class ServiceAdapterFactory implements Factory<HeaderProvider> {
  private final AppModule module;

  /**
   * Read lazily inside provideServiceAdapter, so the QcAppInfoProvider is obtained only when a
   * HeaderProvider is requested.
   */
  private final javax.inject.Provider<QcAppInfoProvider> serviceProvider;

  public ServiceAdapterFactory(AppModule module,
      javax.inject.Provider<QcAppInfoProvider> serviceProvider) {
    this.module = module;
    this.serviceProvider = serviceProvider;
  }

  @Override
  public HeaderProvider get() {
    return provideServiceAdapter();
  }

  /**
   * serviceProvider.get() runs before the module method. An exception from either call propagates
   * unchanged, since nothing here catches it.
   */
  public HeaderProvider provideServiceAdapter() {
    return Preconditions.checkNotNull(module.provideApiBinding(serviceProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<HeaderProvider> create(AppModule module,
      javax.inject.Provider<QcAppInfoProvider> serviceProvider) {
    return new ServiceAdapterFactory(module, serviceProvider);
  }
}
