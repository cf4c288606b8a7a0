/*
 * Supplies the talent name String from TalentDetailModule.getTalentName(). get() delegates to
 * provideStringValue, and a null name throws NullPointerException.
 */
package xy.ixbero.vvlive.android.di.provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class StringValueFactory implements Factory<String> {
  private final TalentDetailModule module;

  public StringValueFactory(TalentDetailModule module) {
    this.module = module;
  }

  @Override
  public String get() {
    return provideStringValue();
  }

  public String provideStringValue() {
    // Only null fails the check; an empty name is passed through as it is.
    return Preconditions.checkNotNull(module.getTalentName(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<String> create(TalentDetailModule module) {
    return new StringValueFactory(module);
  }
}
