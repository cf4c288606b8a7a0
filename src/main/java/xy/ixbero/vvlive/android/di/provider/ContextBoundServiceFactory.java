/*
 * Builds an ApiService from an ApiModule and a Context that comes from a separate provider. get()
 * fetches the Context first, hands it to module.provideApi, and rejects a null service with
 * NullPointerException.
 */
package xy.ixbero.vvlive.android.di.provider;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import xy.ixbero.vvlive.android.auth.ApiService;

public final class ContextBoundServiceFactory implements Factory<ApiService> {
  private final ApiModule module;

  private final javax.inject.Provider<Context> contextProvider;

  public ContextBoundServiceFactory(ApiModule module, javax.inject.Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public ApiService get() {
    return provideContextBoundService();
  }

  /**
   * This factory caches nothing, so whether callers share one ApiService depends only on what the
   * module returns. Each call pulls the Context from contextProvider again.
   */
  public ApiService provideContextBoundService() {
    return Preconditions.checkNotNull(module.provideApi(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ApiService> create(ApiModule module, javax.inject.Provider<Context> contextProvider) {
    return new ContextBoundServiceFactory(module, contextProvider);
  }
}
