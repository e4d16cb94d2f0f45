/*
 * Builds ConnectionManager objects for Dagger. get asks each of its three providers for a Context,
 * a HarnessClientFactory and a HostsStore, then passes them to newInstance, which calls the
 * constructor in that order. The providers are stored once at construction and asked again on
 * every get, so whether these dependencies are shared depends on how the providers behave.
 */
package com.cynoren.dshmobile.connection;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ConnectionManager_Factory implements Factory<ConnectionManager> {
  private final Provider<Context> contextProvider;

  private final Provider<HarnessClientFactory> clientFactoryProvider;

  private final Provider<HostsStore> hostsStoreProvider;

  public ConnectionManager_Factory(Provider<Context> contextProvider,
      Provider<HarnessClientFactory> clientFactoryProvider,
      Provider<HostsStore> hostsStoreProvider) {
    this.contextProvider = contextProvider;
    this.clientFactoryProvider = clientFactoryProvider;
    this.hostsStoreProvider = hostsStoreProvider;
  }

  @Override
  public ConnectionManager get() {
    // No instance is cached here, so every call yields a new ConnectionManager.
    return newInstance(contextProvider.get(), clientFactoryProvider.get(), hostsStoreProvider.get());
  }

  public static ConnectionManager_Factory create(Provider<Context> contextProvider,
      Provider<HarnessClientFactory> clientFactoryProvider,
      Provider<HostsStore> hostsStoreProvider) {
    return new ConnectionManager_Factory(contextProvider, clientFactoryProvider, hostsStoreProvider);
  }

  public static ConnectionManager newInstance(Context context, HarnessClientFactory clientFactory,
      HostsStore hostsStore) {
    return new ConnectionManager(context, clientFactory, hostsStore);
  }
}
