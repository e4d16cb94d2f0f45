/*
 * Builds DshNotifications for the Dagger graph. The factory keeps a Context provider, and each
 * get() takes a Context from it and passes it to the constructor through newInstance, so every
 * call yields a new object.
 */
package com.cynoren.dshmobile.notify;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DshNotifications_Factory implements Factory<DshNotifications> {
  private final Provider<Context> contextProvider;

  public DshNotifications_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DshNotifications get() {
    return newInstance(contextProvider.get());
  }

  public static DshNotifications_Factory create(Provider<Context> contextProvider) {
    return new DshNotifications_Factory(contextProvider);
  }

  public static DshNotifications newInstance(Context context) {
    return new DshNotifications(context);
  }
}
