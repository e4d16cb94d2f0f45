/*
 * Creates DiscoveryEngine objects for Dagger from an OkHttpClient and a HarnessClientFactory. On
 * each get it fetches both from their providers and passes them through newInstance to the
 * constructor.
 */
package com.cynoren.dshmobile.connection;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class DiscoveryEngine_Factory implements Factory<DiscoveryEngine> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<HarnessClientFactory> clientFactoryProvider;

  public DiscoveryEngine_Factory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<HarnessClientFactory> clientFactoryProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.clientFactoryProvider = clientFactoryProvider;
  }

  @Override
  public DiscoveryEngine get() {
    // The providers are read here rather than in the constructor, so whether the HTTP client is
    // shared depends on what its provider returns.
    return newInstance(okHttpClientProvider.get(), clientFactoryProvider.get());
  }

  public static DiscoveryEngine_Factory create(Provider<OkHttpClient> okHttpClientProvider,
      Provider<HarnessClientFactory> clientFactoryProvider) {
    return new DiscoveryEngine_Factory(okHttpClientProvider, clientFactoryProvider);
  }

  public static DiscoveryEngine newInstance(OkHttpClient okHttpClient,
      HarnessClientFactory clientFactory) {
    return new DiscoveryEngine(okHttpClient, clientFactory);
  }
}
