/*
 * Supplies a LocationProvider by asking AppModule to build one from a Context. The Context is
 * reached through an injected Provider rather than held directly, so each call passes whatever
 * that provider currently returns.
 */
package xy.ixbero.vvlive.android.di.provider;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import xy.ixbero.vvlive.android.location.LocationProvider;

public final class ContextCacheFactory implements Factory<LocationProvider> {
  private final AppModule module;

  /**
   * Held as a Provider so the Context lookup waits until each get() call rather than happening at
   * construction.
   */
  private final javax.inject.Provider<Context> contextProvider;

  public ContextCacheFactory(AppModule module, javax.inject.Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public LocationProvider get() {
    return provideContextCache();
  }

  /**
   * The Context comes from contextProvider on each call, before module.provideLocationProvider
   * builds it. Nothing is cached here. A null result throws NullPointerException.
   */
  public LocationProvider provideContextCache() {
    return Preconditions.checkNotNull(module.provideLocationProvider(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point that only stores both arguments, so neither the module nor the Context
   * provider is touched until get() runs.
   */
  public static Factory<LocationProvider> create(AppModule module,
      javax.inject.Provider<Context> contextProvider) {
    return new ContextCacheFactory(module, contextProvider);
  }
}
