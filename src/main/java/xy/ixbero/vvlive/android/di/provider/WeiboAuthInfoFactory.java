/*
 * Supplies a Weibo AuthInfo that AppModule.provideWeiboAuthInfo builds from the App fetched
 * through appProvider. A null AuthInfo throws NullPointerException instead of being injected.
 */
package xy.ixbero.vvlive.android.di.provider;

import com.sina.weibo.sdk.auth.AuthInfo;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import xy.ixbero.vvlive.android.service.App;

public final class WeiboAuthInfoFactory implements Factory<AuthInfo> {
  private final AppModule module;

  /**
   * Read inside provideWeiboAuthInfo, so the App is not requested until an AuthInfo is needed.
   */
  private final javax.inject.Provider<App> appProvider;

  public WeiboAuthInfoFactory(AppModule module, javax.inject.Provider<App> appProvider) {
    this.module = module;
    this.appProvider = appProvider;
  }

  @Override
  public AuthInfo get() {
    return provideWeiboAuthInfo();
  }

  public AuthInfo provideWeiboAuthInfo() {
    // Nothing is cached; each call gets the App and asks the module again.
    return Preconditions.checkNotNull(module.provideWeiboAuthInfo(appProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AuthInfo> create(AppModule module, javax.inject.Provider<App> appProvider) {
    return new WeiboAuthInfoFactory(module, appProvider);
  }
}
