/*
 * Builds the app-level AppViewModel from the hosts store, connection manager, update checker and
 * Termux harness controller. The factory stores one provider per dependency. get() resolves them
 * in declaration order and calls newInstance, which runs the view model's constructor.
 * AppViewModel_HiltModules in the same package binds AppViewModel into the view model map.
 */
package com.cynoren.dshmobile.ui;

import com.cynoren.dshmobile.connection.ConnectionManager;
import com.cynoren.dshmobile.connection.HostsStore;
import com.cynoren.dshmobile.termux.TermuxHarnessController;
import com.cynoren.dshmobile.update.UpdateChecker;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppViewModel_Factory implements Factory<AppViewModel> {
  private final Provider<HostsStore> hostsStoreProvider;

  private final Provider<ConnectionManager> connectionManagerProvider;

  private final Provider<UpdateChecker> updateCheckerProvider;

  private final Provider<TermuxHarnessController> termuxProvider;

  public AppViewModel_Factory(Provider<HostsStore> hostsStoreProvider,
      Provider<ConnectionManager> connectionManagerProvider,
      Provider<UpdateChecker> updateCheckerProvider,
      Provider<TermuxHarnessController> termuxProvider) {
    this.hostsStoreProvider = hostsStoreProvider;
    this.connectionManagerProvider = connectionManagerProvider;
    this.updateCheckerProvider = updateCheckerProvider;
    this.termuxProvider = termuxProvider;
  }

  @Override
  public AppViewModel get() {
    // All four dependencies are fetched before the constructor runs. A failure in any provider
    // therefore surfaces here, before the view model exists.
    return newInstance(hostsStoreProvider.get(), connectionManagerProvider.get(), updateCheckerProvider.get(), termuxProvider.get());
  }

  public static AppViewModel_Factory create(Provider<HostsStore> hostsStoreProvider,
      Provider<ConnectionManager> connectionManagerProvider,
      Provider<UpdateChecker> updateCheckerProvider,
      Provider<TermuxHarnessController> termuxProvider) {
    return new AppViewModel_Factory(hostsStoreProvider, connectionManagerProvider, updateCheckerProvider, termuxProvider);
  }

  public static AppViewModel newInstance(HostsStore hostsStore, ConnectionManager connectionManager,
      UpdateChecker updateChecker, TermuxHarnessController termux) {
    return new AppViewModel(hostsStore, connectionManager, updateChecker, termux);
  }
}
