/*
 * Builds HarnessSessionStore objects for Dagger from a preferences DataStore and an OkHttpClient.
 * Each is taken from its provider when get is called and handed to the constructor through
 * newInstance.
 */
package com.cynoren.dshmobile.connection;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class HarnessSessionStore_Factory implements Factory<HarnessSessionStore> {
  private final Provider<DataStore<Preferences>> dataStoreProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  public HarnessSessionStore_Factory(Provider<DataStore<Preferences>> dataStoreProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    this.dataStoreProvider = dataStoreProvider;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public HarnessSessionStore get() {
    // The DataStore is taken first, then the HTTP client. If either provider throws, no store is
    // constructed.
    return newInstance(dataStoreProvider.get(), okHttpClientProvider.get());
  }

  public static HarnessSessionStore_Factory create(
      Provider<DataStore<Preferences>> dataStoreProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    return new HarnessSessionStore_Factory(dataStoreProvider, okHttpClientProvider);
  }

  public static HarnessSessionStore newInstance(DataStore<Preferences> dataStore,
      OkHttpClient okHttpClient) {
    return new HarnessSessionStore(dataStore, okHttpClient);
  }
}
