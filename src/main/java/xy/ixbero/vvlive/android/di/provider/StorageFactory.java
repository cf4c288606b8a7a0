/*
 * Supplies the PropertyStore returned by module.provideDataStore() through Dagger's Factory
 * interface. When that value is null, it throws NullPointerException with the message below.
 */
package xy.ixbero.vvlive.android.di.provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import xy.ixbero.vvlive.android.prefs.PropertyStore;

public final class StorageFactory implements Factory<PropertyStore> {
  private final AppModule module;

  public StorageFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public PropertyStore get() {
    return provideStorage();
  }

  /**
   * This class keeps no copy, so whether one store is shared across injections depends on the
   * module.
   */
  public PropertyStore provideStorage() {
    return Preconditions.checkNotNull(module.provideDataStore(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PropertyStore> create(AppModule module) {
    return new StorageFactory(module);
  }
}
