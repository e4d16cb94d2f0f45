/*
 * Builds ConnectViewModel from six dependencies: the connection manager, a DiscoveryEngine, an
 * MdnsDiscovery, the hosts store, the harness session store and the Termux harness controller.
 * Each dependency is held as a Dagger provider, captured by create() or the constructor. get()
 * resolves all six in field order and hands them to newInstance, which calls the view model's
 * constructor. Nothing is cached here, so each get() produces a new view model.
 * ConnectViewModel_HiltModules binds this class into the view model map.
 */
package com.cynoren.dshmobile.ui.screens.connect;

import com.cynoren.dshmobile.connection.ConnectionManager;
import com.cynoren.dshmobile.connection.DiscoveryEngine;
import com.cynoren.dshmobile.connection.HarnessSessionStore;
import com.cynoren.dshmobile.connection.HostsStore;
import com.cynoren.dshmobile.connection.MdnsDiscovery;
import com.cynoren.dshmobile.termux.TermuxHarnessController;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ConnectViewModel_Factory implements Factory<ConnectViewModel> {
  private final Provider<ConnectionManager> connectionManagerProvider;

  private final Provider<DiscoveryEngine> discoveryEngineProvider;

  private final Provider<MdnsDiscovery> mdnsDiscoveryProvider;

  private final Provider<HostsStore> hostsStoreProvider;

  private final Provider<HarnessSessionStore> harnessSessionsProvider;

  private final Provider<TermuxHarnessController> termuxProvider;

  public ConnectViewModel_Factory(Provider<ConnectionManager> connectionManagerProvider,
      Provider<DiscoveryEngine> discoveryEngineProvider,
      Provider<MdnsDiscovery> mdnsDiscoveryProvider, Provider<HostsStore> hostsStoreProvider,
      Provider<HarnessSessionStore> harnessSessionsProvider,
      Provider<TermuxHarnessController> termuxProvider) {
    this.connectionManagerProvider = connectionManagerProvider;
    this.discoveryEngineProvider = discoveryEngineProvider;
    this.mdnsDiscoveryProvider = mdnsDiscoveryProvider;
    this.hostsStoreProvider = hostsStoreProvider;
    this.harnessSessionsProvider = harnessSessionsProvider;
    this.termuxProvider = termuxProvider;
  }

  @Override
  public ConnectViewModel get() {
    // Resolution follows field order. If a provider builds its value on demand, its side effects
    // happen in this sequence, before the view model is constructed.
    return newInstance(connectionManagerProvider.get(), discoveryEngineProvider.get(), mdnsDiscoveryProvider.get(), hostsStoreProvider.get(), harnessSessionsProvider.get(), termuxProvider.get());
  }

  public static ConnectViewModel_Factory create(
      Provider<ConnectionManager> connectionManagerProvider,
      Provider<DiscoveryEngine> discoveryEngineProvider,
      Provider<MdnsDiscovery> mdnsDiscoveryProvider, Provider<HostsStore> hostsStoreProvider,
      Provider<HarnessSessionStore> harnessSessionsProvider,
      Provider<TermuxHarnessController> termuxProvider) {
    return new ConnectViewModel_Factory(connectionManagerProvider, discoveryEngineProvider, mdnsDiscoveryProvider, hostsStoreProvider, harnessSessionsProvider, termuxProvider);
  }

  /**
   * This static entry point bypasses the providers and takes ready dependencies. The argument
   * order mirrors the constructor's, with the two discovery components second and third.
   */
  public static ConnectViewModel newInstance(ConnectionManager connectionManager,
      DiscoveryEngine discoveryEngine, MdnsDiscovery mdnsDiscovery, HostsStore hostsStore,
      HarnessSessionStore harnessSessions, TermuxHarnessController termux) {
    return new ConnectViewModel(connectionManager, discoveryEngine, mdnsDiscovery, hostsStore, harnessSessions, termux);
  }
}
