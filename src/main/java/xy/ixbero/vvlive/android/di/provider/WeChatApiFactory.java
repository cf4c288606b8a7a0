/*
 * Supplies an IWXAPI that AppModule.provideWxApi builds from the App. Each get() fetches the App
 * from appProvider first and throws NullPointerException if the module returns null.
 */
package xy.ixbero.vvlive.android.di.provider;

import com.tencent.mm.opensdk.openapi.IWXAPI;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import xy.ixbero.vvlive.android.service.App;

public final class WeChatApiFactory implements Factory<IWXAPI> {
  private final AppModule module;

  /**
   * This Provider is read once per get() call rather than at construction.
   */
  private final javax.inject.Provider<App> appProvider;

  public WeChatApiFactory(AppModule module, javax.inject.Provider<App> appProvider) {
    this.module = module;
    this.appProvider = appProvider;
  }

  @Override
  public IWXAPI get() {
    return provideWeChatApi();
  }

  public IWXAPI provideWeChatApi() {
    // Follows the same pattern as TencentFactory and WeiboAuthInfoFactory: the same module type
    // and App provider, with a different SDK object returned.
    return Preconditions.checkNotNull(module.provideWxApi(appProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IWXAPI> create(AppModule module, javax.inject.Provider<App> appProvider) {
    return new WeChatApiFactory(module, appProvider);
  }
}
