package xy.ixbero.vvlive.android.di.provider;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import okhttp3.Authenticator;

public final class ContextBoundHelperFactory implements Factory<Authenticator> {
  private final ApiModule module;

  private final javax.inject.Provider<Context> contextProvider;

  public ContextBoundHelperFactory(ApiModule module, javax.inject.Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public Authenticator get() {
    return provideContextBoundHelper();
  }

  /**
   * The Context comes from contextProvider on every call, before provideModel runs. Sharing a
   * Authenticator between calls depends only on the module. A null result throws
   * NullPointerException.
   */
  public Authenticator provideContextBoundHelper() {
    return Preconditions.checkNotNull(module.provideModel(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Authenticator> create(ApiModule module,
      javax.inject.Provider<Context> contextProvider) {
    return new ContextBoundHelperFactory(module, contextProvider);
  }
}
