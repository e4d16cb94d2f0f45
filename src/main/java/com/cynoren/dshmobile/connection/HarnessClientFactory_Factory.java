/*
 * Supplies HarnessClientFactory objects to Dagger from an OkHttpClient, a RelayCredentialStore and
 * a HarnessSessionStore. create only wraps the three providers and resolves nothing. The
 * dependencies are read in get, which asks each provider once and passes the results to
 * newInstance in constructor order.
 */
package com.cynoren.dshmobile.connection;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class HarnessClientFactory_Factory implements Factory<HarnessClientFactory> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<RelayCredentialStore> credentialsProvider;

  private final Provider<HarnessSessionStore> sessionsProvider;

  public HarnessClientFactory_Factory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<RelayCredentialStore> credentialsProvider,
      Provider<HarnessSessionStore> sessionsProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.credentialsProvider = credentialsProvider;
    this.sessionsProvider = sessionsProvider;
  }

  @Override
  public HarnessClientFactory get() {
    // A new HarnessClientFactory is built on every call. The same credential and session store
    // objects are reused only if their providers return shared instances.
    return newInstance(okHttpClientProvider.get(), credentialsProvider.get(), sessionsProvider.get());
  }

  public static HarnessClientFactory_Factory create(
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<RelayCredentialStore> credentialsProvider,
      Provider<HarnessSessionStore> sessionsProvider) {
    return new HarnessClientFactory_Factory(okHttpClientProvider, credentialsProvider, sessionsProvider);
  }

  /**
   * Because this method is static, a caller that already holds the three objects can build the
   * factory without wrapping them in providers.
   */
  public static HarnessClientFactory newInstance(OkHttpClient okHttpClient,
      RelayCredentialStore credentials, HarnessSessionStore sessions) {
    return new HarnessClientFactory(okHttpClient, credentials, sessions);
  }
}
