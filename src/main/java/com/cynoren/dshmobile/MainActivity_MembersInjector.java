/*
 * Fills MainActivity's hostsStore and notifications fields from two Providers, setting hostsStore
 * first and reading each Provider once per injectMembers call.
 */
package com.cynoren.dshmobile;

import com.cynoren.dshmobile.connection.HostsStore;
import com.cynoren.dshmobile.notify.DshNotifications;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<HostsStore> hostsStoreProvider;

  private final Provider<DshNotifications> notificationsProvider;

  public MainActivity_MembersInjector(Provider<HostsStore> hostsStoreProvider,
      Provider<DshNotifications> notificationsProvider) {
    this.hostsStoreProvider = hostsStoreProvider;
    this.notificationsProvider = notificationsProvider;
  }

  public static MembersInjector<MainActivity> create(Provider<HostsStore> hostsStoreProvider,
      Provider<DshNotifications> notificationsProvider) {
    return new MainActivity_MembersInjector(hostsStoreProvider, notificationsProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Providers are read when injection runs, not when the injector is built, so each binding's
    // scope decides whether the activity shares its instance.
    injectHostsStore(instance, hostsStoreProvider.get());
    injectNotifications(instance, notificationsProvider.get());
  }

  /**
   * These static setters let a component assign one field without building this injector, which is
   * why both fields need at least package-level access.
   */
  public static void injectHostsStore(MainActivity instance, HostsStore hostsStore) {
    instance.hostsStore = hostsStore;
  }

  public static void injectNotifications(MainActivity instance, DshNotifications notifications) {
    instance.notifications = notifications;
  }
}
