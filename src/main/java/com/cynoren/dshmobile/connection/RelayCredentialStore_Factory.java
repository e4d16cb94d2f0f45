/*
 * Builds RelayCredentialStore objects for Dagger from a preferences DataStore, which is read from
 * the stored provider on each get.
 */
package com.cynoren.dshmobile.connection;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RelayCredentialStore_Factory implements Factory<RelayCredentialStore> {
  private final Provider<DataStore<Preferences>> dataStoreProvider;

  public RelayCredentialStore_Factory(Provider<DataStore<Preferences>> dataStoreProvider) {
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public RelayCredentialStore get() {
    // The DataStore is read only here, not in the constructor. That means create can run before
    // the DataStore provider is able to produce a value.
    return newInstance(dataStoreProvider.get());
  }

  public static RelayCredentialStore_Factory create(
      Provider<DataStore<Preferences>> dataStoreProvider) {
    return new RelayCredentialStore_Factory(dataStoreProvider);
  }

  public static RelayCredentialStore newInstance(DataStore<Preferences> dataStore) {
    return new RelayCredentialStore(dataStore);
  }
}
