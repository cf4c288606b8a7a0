/*
 * Dagger factory for QcAppInfoProvider: create hands out one shared factory instance, while each
 * get or createService call constructs a new provider.
 */
package xy.ixbero.vvlive.android.service;

import dagger.internal.Factory;

public final class ServiceImplFactory implements Factory {
  private static final ServiceImplFactory instance = new ServiceImplFactory();

  @Override
  public Object get() {
    return createService();
  }

  public QcAppInfoProvider createService() {
    return new QcAppInfoProvider();
  }

  public static Factory<QcAppInfoProvider> create() {
    return instance;
  }
}
