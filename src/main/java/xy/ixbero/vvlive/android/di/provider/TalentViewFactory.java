/*
 * Supplies the TalentListContract.View2 returned by TalentDetailModule.getView(). get() delegates
 * to provideTalentView, which throws NullPointerException on null.
 */
package xy.ixbero.vvlive.android.di.provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import xy.ixbero.vvlive.android.ui.talent.TalentListContract.View2;

public final class TalentViewFactory implements Factory<View2> {
  private final TalentDetailModule module;

  public TalentViewFactory(TalentDetailModule module) {
    this.module = module;
  }

  @Override
  public View2 get() {
    return provideTalentView();
  }

  /**
   * ConfigFactory and StringValueFactory take the same TalentDetailModule type, and each of the
   * three reads a different getter from it.
   */
  public View2 provideTalentView() {
    return Preconditions.checkNotNull(module.getView(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<View2> create(TalentDetailModule module) {
    return new TalentViewFactory(module);
  }
}
