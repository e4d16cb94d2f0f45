/*
 * Supplies TermuxBridge objects to the Dagger graph. get() takes the current Context from the
 * stored provider and passes it through newInstance to the constructor, so a new bridge is created
 * on each call.
 */
package com.cynoren.dshmobile.termux;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TermuxBridge_Factory implements Factory<TermuxBridge> {
  private final Provider<Context> contextProvider;

  public TermuxBridge_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public TermuxBridge get() {
    return newInstance(contextProvider.get());
  }

  public static TermuxBridge_Factory create(Provider<Context> contextProvider) {
    return new TermuxBridge_Factory(contextProvider);
  }

  public static TermuxBridge newInstance(Context context) {
    return new TermuxBridge(context);
  }
}
