/*
 * Supplies a HandlerThread from AppModule through Dagger's Factory interface. Each get() calls
 * module.provideHandlerThread() and throws NullPointerException on a null result.
 */
package xy.ixbero.vvlive.android.di.provider;

import android.os.HandlerThread;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HandlerThreadFactory implements Factory<HandlerThread> {
  private final AppModule module;

  public HandlerThreadFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public HandlerThread get() {
    return provideHandlerThread();
  }

  /**
   * This method neither starts nor caches the thread, so any lifecycle handling is left to the
   * module and its callers.
   */
  public HandlerThread provideHandlerThread() {
    return Preconditions.checkNotNull(module.provideHandlerThread(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<HandlerThread> create(AppModule module) {
    return new HandlerThreadFactory(module);
  }
}
