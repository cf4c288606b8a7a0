package xy.ixbero.vvlive.android.di.provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import xy.ixbero.vvlive.android.service.StatusProvider;

public final class ServiceBinderFactory implements Factory<StatusProvider> {
  private final AppModule module;

  public ServiceBinderFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public StatusProvider get() {
    return provideServiceBinder();
  }

  /**
   * The StatusProvider is whatever module.provideAppStatus() returns on each call; nothing is cached
   * here. A null throws NullPointerException.
   */
  public StatusProvider provideServiceBinder() {
    return Preconditions.checkNotNull(module.provideAppStatus(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<StatusProvider> create(AppModule module) {
    return new ServiceBinderFactory(module);
  }
}
