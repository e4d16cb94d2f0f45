/*
 * Builds SettingsViewModel objects for Dagger by taking one instance from each of six injected
 * providers and passing them to the view model's constructor. The static create method wraps the
 * providers in a factory. The get method resolves the providers at call time. The static
 * newInstance method does the actual construction from dependencies that are already resolved.
 * Nothing is cached here, so whether the store, connection, update, Termux and discovery objects
 * are shared or fresh depends on how their providers are scoped.
 */
package com.cynoren.dshmobile.ui.screens.settings;

import com.cynoren.dshmobile.connection.ConnectionManager;
import com.cynoren.dshmobile.connection.DiscoveryEngine;
import com.cynoren.dshmobile.connection.HostsStore;
import com.cynoren.dshmobile.connection.RelayCredentialStore;
import com.cynoren.dshmobile.termux.TermuxHarnessController;
import com.cynoren.dshmobile.update.UpdateChecker;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<HostsStore> hostsStoreProvider;

  private final Provider<RelayCredentialStore> credentialsProvider;

  private final Provider<ConnectionManager> connectionManagerProvider;

  private final Provider<UpdateChecker> updateCheckerProvider;

  private final Provider<TermuxHarnessController> termuxProvider;

  private final Provider<DiscoveryEngine> discoveryEngineProvider;

  // Only stores the providers and does not call them, so no dependency is created until get runs.
  public SettingsViewModel_Factory(Provider<HostsStore> hostsStoreProvider,
      Provider<RelayCredentialStore> credentialsProvider,
      Provider<ConnectionManager> connectionManagerProvider,
      Provider<UpdateChecker> updateCheckerProvider, Provider<TermuxHarnessController> termuxProvider,
      Provider<DiscoveryEngine> discoveryEngineProvider) {
    this.hostsStoreProvider = hostsStoreProvider;
    this.credentialsProvider = credentialsProvider;
    this.connectionManagerProvider = connectionManagerProvider;
    this.updateCheckerProvider = updateCheckerProvider;
    this.termuxProvider = termuxProvider;
    this.discoveryEngineProvider = discoveryEngineProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Each call asks all six providers again, in constructor-parameter order, and returns a new
    // view model.
    return newInstance(hostsStoreProvider.get(), credentialsProvider.get(), connectionManagerProvider.get(), updateCheckerProvider.get(), termuxProvider.get(), discoveryEngineProvider.get());
  }

  // Static entry point used to wire the factory. It is equivalent to the constructor and keeps the
  // same parameter order.
  public static SettingsViewModel_Factory create(Provider<HostsStore> hostsStoreProvider,
      Provider<RelayCredentialStore> credentialsProvider,
      Provider<ConnectionManager> connectionManagerProvider,
      Provider<UpdateChecker> updateCheckerProvider, Provider<TermuxHarnessController> termuxProvider,
      Provider<DiscoveryEngine> discoveryEngineProvider) {
    return new SettingsViewModel_Factory(hostsStoreProvider, credentialsProvider, connectionManagerProvider, updateCheckerProvider, termuxProvider, discoveryEngineProvider);
  }

  // Builds the view model from ready instances without any providers. The argument order must stay
  // in step with the SettingsViewModel constructor, so adding or reordering a dependency there
  // means changing this method, get and both parameter lists.
  public static SettingsViewModel newInstance(HostsStore hostsStore,
      RelayCredentialStore credentialStore, ConnectionManager connectionManager,
      UpdateChecker updateChecker, TermuxHarnessController termuxController,
      DiscoveryEngine discoveryEngine) {
    return new SettingsViewModel(hostsStore, credentialStore, connectionManager, updateChecker, termuxController, discoveryEngine);
  }
}
