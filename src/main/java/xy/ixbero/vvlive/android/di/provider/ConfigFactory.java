/*
 * Supplies the ServiceItem held by a TalentDetailModule as a Dagger Factory. get() delegates to
 * provideConfig, which reads module.getTalent() on each call.
 */
package xy.ixbero.vvlive.android.di.provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import xy.ixbero.vvlive.android.model2.ServiceItem;

public final class ConfigFactory implements Factory<ServiceItem> {
  private final TalentDetailModule module;

  public ConfigFactory(TalentDetailModule module) {
    this.module = module;
  }

  @Override
  public ServiceItem get() {
    return provideConfig();
  }

  /**
   * A null talent from the module throws NullPointerException with the message below instead of
   * being injected.
   */
  public ServiceItem provideConfig() {
    return Preconditions.checkNotNull(module.getTalent(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ServiceItem> create(TalentDetailModule module) {
    return new ConfigFactory(module);
  }
}
