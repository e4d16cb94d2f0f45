/*
 * Creates HostsStore objects for Dagger from a preferences DataStore, a RelayCredentialStore and
 * an Android Context. get reads the three providers in that order and passes the values to
 * newInstance. Here the Context comes last, matching the HostsStore constructor, whereas
 * ConnectionManager and SessionStore take it first.
 */
package com.cynoren.dshmobile.connection;

import android.content.Context;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HostsStore_Factory implements Factory<HostsStore> {
  private final Provider<DataStore<Preferences>> dataStoreProvider;

  private final Provider<RelayCredentialStore> credentialsProvider;

  private final Provider<Context> contextProvider;

  public HostsStore_Factory(Provider<DataStore<Preferences>> dataStoreProvider,
      Provider<RelayCredentialStore> credentialsProvider, Provider<Context> contextProvider) {
    this.dataStoreProvider = dataStoreProvider;
    this.credentialsProvider = credentialsProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public HostsStore get() {
    // Each call constructs a distinct HostsStore. Separate stores share one DataStore only if its
    // provider returns the same instance each time.
    return newInstance(dataStoreProvider.get(), credentialsProvider.get(), contextProvider.get());
  }

  public static HostsStore_Factory create(Provider<DataStore<Preferences>> dataStoreProvider,
      Provider<RelayCredentialStore> credentialsProvider, Provider<Context> contextProvider) {
    return new HostsStore_Factory(dataStoreProvider, credentialsProvider, contextProvider);
  }

  public static HostsStore newInstance(DataStore<Preferences> dataStore,
      RelayCredentialStore credentials, Context context) {
    return new HostsStore(dataStore, credentials, context);
  }
}
