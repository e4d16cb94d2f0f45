/*
 * Supplies MdnsDiscovery objects to Dagger. Each one is built from the Context that the single
 * provider returns at the time get is called.
 */
package com.cynoren.dshmobile.connection;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MdnsDiscovery_Factory implements Factory<MdnsDiscovery> {
  private final Provider<Context> contextProvider;

  public MdnsDiscovery_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MdnsDiscovery get() {
    // Nothing is cached, so every call constructs a new MdnsDiscovery.
    return newInstance(contextProvider.get());
  }

  public static MdnsDiscovery_Factory create(Provider<Context> contextProvider) {
    return new MdnsDiscovery_Factory(contextProvider);
  }

  public static MdnsDiscovery newInstance(Context context) {
    return new MdnsDiscovery(context);
  }
}
