/*
 * Exposes the Context from an AppModule as a Dagger Factory. Each get() returns
 * module.provideContext() and throws NullPointerException if that value is null.
 */
package xy.ixbero.vvlive.android.di.provider;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextFactory implements Factory<Context> {
  private final AppModule module;

  public ContextFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return provideContext();
  }

  /**
   * Nothing is cached, so the module is asked again on every call.
   */
  public Context provideContext() {
    return Preconditions.checkNotNull(module.provideContext(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Context> create(AppModule module) {
    return new ContextFactory(module);
  }
}
