/*
 * Creates a TalentDetailPresenter from a view provider and then sets its API service field, making
 * one new instance per get.
 */
package xy.ixbero.vvlive.android.ui.talent;

import dagger.internal.Factory;
import javax.inject.Provider;

import xy.ixbero.vvlive.android.auth.ApiService;

public final class TalentPresenterFactory implements Factory<TalentDetailPresenter> {

  private Provider<TalentDetailContract.TalentView> modelProvider;

  private Provider<ApiService> appProvider;

  /**
   * createPresenter reads both providers, so they must first be set through the two-argument
   * constructor.
   */
  public TalentPresenterFactory() {
  }

  public TalentPresenterFactory(Provider<TalentDetailContract.TalentView> modelProvider,
      Provider<ApiService> appProvider) {
    this.modelProvider = modelProvider;
    this.appProvider = appProvider;
  }

  @Override
  public TalentDetailPresenter get() {
    return createPresenter();
  }

  public TalentDetailPresenter createPresenter() {
    TalentDetailPresenter instance = new TalentDetailPresenter(modelProvider.get());
    TalentPresenterMembersInjector.injectApp(instance, appProvider.get());
    return instance;
  }

  /**
   * Constructs the presenter straight from a view without using the providers; its api field is
   * not set here.
   */
  public static TalentDetailPresenter create(TalentDetailContract.TalentView modelProvider) {
    return new TalentDetailPresenter(modelProvider);
  }
}
