/*
 * Hands out the Handler returned by module.provideMainHandler(). get() delegates to
 * provideHandler, which throws NullPointerException rather than injecting null.
 */
package xy.ixbero.vvlive.android.di.provider;

import android.os.Handler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HandlerFactory implements Factory<Handler> {
  private final AppModule module;

  public HandlerFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Handler get() {
    return provideHandler();
  }

  /**
   * Nothing is cached here, so whether one Handler is shared depends on the module.
   */
  public Handler provideHandler() {
    return Preconditions.checkNotNull(module.provideMainHandler(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Handler> create(AppModule module) {
    return new HandlerFactory(module);
  }
}
