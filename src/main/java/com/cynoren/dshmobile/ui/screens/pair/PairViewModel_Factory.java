/*
 * Builds PairViewModel from five dependencies: the hosts store, the relay credential store, the
 * harness client factory, the connection manager and an OkHttp client, each supplied through a
 * Dagger provider. The factory only stores providers. get() pulls one value from each in field
 * order and passes them to newInstance, which constructs the view model. Every get() call creates
 * a new PairViewModel, with whatever dependencies the providers return. PairViewModel_HiltModules
 * registers this class in the view model map.
 */
package com.cynoren.dshmobile.ui.screens.pair;

import com.cynoren.dshmobile.connection.ConnectionManager;
import com.cynoren.dshmobile.connection.HarnessClientFactory;
import com.cynoren.dshmobile.connection.HostsStore;
import com.cynoren.dshmobile.connection.RelayCredentialStore;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class PairViewModel_Factory implements Factory<PairViewModel> {
  private final Provider<HostsStore> hostsStoreProvider;

  private final Provider<RelayCredentialStore> credentialsProvider;

  private final Provider<HarnessClientFactory> clientFactoryProvider;

  private final Provider<ConnectionManager> connectionManagerProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  public PairViewModel_Factory(Provider<HostsStore> hostsStoreProvider,
      Provider<RelayCredentialStore> credentialsProvider,
      Provider<HarnessClientFactory> clientFactoryProvider,
      Provider<ConnectionManager> connectionManagerProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    this.hostsStoreProvider = hostsStoreProvider;
    this.credentialsProvider = credentialsProvider;
    this.clientFactoryProvider = clientFactoryProvider;
    this.connectionManagerProvider = connectionManagerProvider;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public PairViewModel get() {
    // The OkHttpClient is fetched like every other dependency. The view model therefore receives
    // the client bound in the graph rather than one created here.
    return newInstance(hostsStoreProvider.get(), credentialsProvider.get(), clientFactoryProvider.get(), connectionManagerProvider.get(), okHttpClientProvider.get());
  }

  public static PairViewModel_Factory create(Provider<HostsStore> hostsStoreProvider,
      Provider<RelayCredentialStore> credentialsProvider,
      Provider<HarnessClientFactory> clientFactoryProvider,
      Provider<ConnectionManager> connectionManagerProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    return new PairViewModel_Factory(hostsStoreProvider, credentialsProvider, clientFactoryProvider, connectionManagerProvider, okHttpClientProvider);
  }

  /**
   * The argument order must match the constructor, which takes the credential store second and the
   * HTTP client last.
   */
  public static PairViewModel newInstance(HostsStore hostsStore,
      RelayCredentialStore credentials, HarnessClientFactory clientFactory,
      ConnectionManager connectionManager, OkHttpClient okHttpClient) {
    return new PairViewModel(hostsStore, credentials, clientFactory, connectionManager, okHttpClient);
  }
}
