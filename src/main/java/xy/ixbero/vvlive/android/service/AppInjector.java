/*
 * Static setters that hand an App its collaborators one field at a time: the activity injector, a
 * HeaderInterceptor.HeaderProvider kept in tokenComponent, an okhttp3.Authenticator kept in
 * authenticator, and a StatReporter kept in mta. Each call overwrites whatever the field held.
 */
package xy.ixbero.vvlive.android.service;

import android.app.Activity;

import xy.ixbero.vvlive.android.auth.HeaderInterceptor;

public final class AppInjector {
  public static void injectActivityInjector(App instance, dagger.android.DispatchingAndroidInjector<Activity> activityInjector) {
    instance.dispatchingActivityInjector = activityInjector;
  }

  public static void injectComponentFactory(App instance, HeaderInterceptor.HeaderProvider componentFactory) {
    instance.tokenComponent = componentFactory;
  }

  public static void injectRepositoryProvider(App instance,
      okhttp3.Authenticator repositoryProvider) {
    instance.authenticator = repositoryProvider;
  }

  public static void injectServiceHelper(App instance, StatReporter serviceHelper) {
    instance.mta = serviceHelper;
  }
}
