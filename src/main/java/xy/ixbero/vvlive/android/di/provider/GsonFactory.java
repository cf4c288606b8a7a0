/*
 * Supplies a Gson instance from AppModule through Dagger's Factory interface. get() calls
 * module.provideGson() each time and turns a null result into a NullPointerException.
 */
package xy.ixbero.vvlive.android.di.provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class GsonFactory implements Factory<com.google.gson.Gson> {
  private final AppModule module;

  public GsonFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public com.google.gson.Gson get() {
    return provideGson();
  }

  /**
   * Nothing is stored here, so whether one Gson is shared depends entirely on the module.
   */
  public com.google.gson.Gson provideGson() {
    return Preconditions.checkNotNull(module.provideGson(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<com.google.gson.Gson> create(AppModule module) {
    return new GsonFactory(module);
  }
}
