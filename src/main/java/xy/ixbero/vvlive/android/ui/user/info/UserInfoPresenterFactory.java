/*
 * Builds a new UserInfoPresenter for each request, using the view that the provider supplies.
 */
package xy.ixbero.vvlive.android.ui.user.info;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UserInfoPresenterFactory implements Factory {
  private final Provider<UserInfoContract.UserInfoView> provider;

  @Override
  public Object get() {
    return createPresenter();
  }

  public UserInfoPresenterFactory(Provider<UserInfoContract.UserInfoView> provider) {
    this.provider = provider;
  }

  public UserInfoPresenter createPresenter() {
    // provider.get() is called once per presenter, so each new presenter gets whatever view the
    // provider returns at that moment.
    return new UserInfoPresenter(provider.get());
  }

  public static Factory<UserInfoPresenter> create(Provider<UserInfoContract.UserInfoView> provider) {
    return new UserInfoPresenterFactory(provider);
  }
}
