/*
 * Supplies UpdateChecker objects to Dagger, each built from an OkHttpClient and the HostsStore.
 * The get method resolves both providers on every call and hands them to newInstance, which calls
 * the constructor directly. The static create method wraps the two providers. Sharing of the
 * client or the store comes only from how their providers are scoped.
 */
package com.cynoren.dshmobile.update;

import com.cynoren.dshmobile.connection.HostsStore;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class UpdateChecker_Factory implements Factory<UpdateChecker> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<HostsStore> hostsStoreProvider;

  public UpdateChecker_Factory(Provider<OkHttpClient> clientProvider,
      Provider<HostsStore> hostsStoreProvider) {
    this.clientProvider = clientProvider;
    this.hostsStoreProvider = hostsStoreProvider;
  }

  @Override
  public UpdateChecker get() {
    // Returns a new UpdateChecker on each call, with the client resolved before the hosts store.
    return newInstance(clientProvider.get(), hostsStoreProvider.get());
  }

  public static UpdateChecker_Factory create(Provider<OkHttpClient> clientProvider,
      Provider<HostsStore> hostsStoreProvider) {
    return new UpdateChecker_Factory(clientProvider, hostsStoreProvider);
  }

  public static UpdateChecker newInstance(OkHttpClient client, HostsStore hostsStore) {
    return new UpdateChecker(client, hostsStore);
  }
}
