/*
 * Supplies SessionStore objects to Dagger from a Context, a ConnectionManager and a HostsStore.
 * The class sits in the data package but depends on two connection-package types. As a result, a
 * SessionStore can be built only when both of those are available from their providers.
 */
package com.cynoren.dshmobile.data;

import android.content.Context;

import com.cynoren.dshmobile.connection.ConnectionManager;
import com.cynoren.dshmobile.connection.HostsStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SessionStore_Factory implements Factory<SessionStore> {
  private final Provider<Context> contextProvider;

  private final Provider<ConnectionManager> connectionManagerProvider;

  private final Provider<HostsStore> hostsStoreProvider;

  public SessionStore_Factory(Provider<Context> contextProvider,
      Provider<ConnectionManager> connectionManagerProvider,
      Provider<HostsStore> hostsStoreProvider) {
    this.contextProvider = contextProvider;
    this.connectionManagerProvider = connectionManagerProvider;
    this.hostsStoreProvider = hostsStoreProvider;
  }

  @Override
  public SessionStore get() {
    // The providers are read in constructor order: Context, then ConnectionManager, then
    // HostsStore. A new SessionStore results from each call.
    return newInstance(contextProvider.get(), connectionManagerProvider.get(), hostsStoreProvider.get());
  }

  public static SessionStore_Factory create(Provider<Context> contextProvider,
      Provider<ConnectionManager> connectionManagerProvider,
      Provider<HostsStore> hostsStoreProvider) {
    return new SessionStore_Factory(contextProvider, connectionManagerProvider, hostsStoreProvider);
  }

  public static SessionStore newInstance(Context context, ConnectionManager connectionManager,
      HostsStore hostsStore) {
    return new SessionStore(context, connectionManager, hostsStore);
  }
}
