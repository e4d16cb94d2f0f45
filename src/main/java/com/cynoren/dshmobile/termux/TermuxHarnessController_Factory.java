/*
 * Builds TermuxHarnessController from a TermuxBridge, a HostsStore and a HarnessSessionStore, each
 * reached through a Dagger provider. create() or the constructor captures the providers once.
 * get() resolves all three in that order and forwards them to newInstance, which invokes the
 * controller's constructor.
 */
package com.cynoren.dshmobile.termux;

import com.cynoren.dshmobile.connection.HarnessSessionStore;
import com.cynoren.dshmobile.connection.HostsStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TermuxHarnessController_Factory implements Factory<TermuxHarnessController> {
  private final Provider<TermuxBridge> bridgeProvider;

  private final Provider<HostsStore> hostsStoreProvider;

  private final Provider<HarnessSessionStore> sessionsProvider;

  public TermuxHarnessController_Factory(Provider<TermuxBridge> bridgeProvider,
      Provider<HostsStore> hostsStoreProvider, Provider<HarnessSessionStore> sessionsProvider) {
    this.bridgeProvider = bridgeProvider;
    this.hostsStoreProvider = hostsStoreProvider;
    this.sessionsProvider = sessionsProvider;
  }

  @Override
  public TermuxHarnessController get() {
    // Nothing is kept between calls. Each controller gets whatever the three providers return at
    // the time get() runs.
    return newInstance(bridgeProvider.get(), hostsStoreProvider.get(), sessionsProvider.get());
  }

  public static TermuxHarnessController_Factory create(Provider<TermuxBridge> bridgeProvider,
      Provider<HostsStore> hostsStoreProvider, Provider<HarnessSessionStore> sessionsProvider) {
    return new TermuxHarnessController_Factory(bridgeProvider, hostsStoreProvider, sessionsProvider);
  }

  public static TermuxHarnessController newInstance(TermuxBridge bridge, HostsStore hostsStore,
      HarnessSessionStore sessions) {
    return new TermuxHarnessController(bridge, hostsStore, sessions);
  }
}
