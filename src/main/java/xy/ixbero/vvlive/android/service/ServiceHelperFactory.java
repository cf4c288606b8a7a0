/*
 * Dagger factory that builds a StatReporter from the Context its provider supplies; get,
 * createService and the static create all lead to that one constructor call.
 */
package xy.ixbero.vvlive.android.service;

import android.content.Context;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class ServiceHelperFactory implements Factory {
  private final Provider<Context> contextProvider;

  @Override
  public Object get() {
    return createService();
  }

  public ServiceHelperFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  /**
   * Asks the provider for a Context on each call, so every call yields a separate StatReporter.
   */
  public StatReporter createService() {
    return new StatReporter(contextProvider.get());
  }

  public static Factory<StatReporter> create(Provider<Context> contextProvider) {
    return new ServiceHelperFactory(contextProvider);
  }
}
