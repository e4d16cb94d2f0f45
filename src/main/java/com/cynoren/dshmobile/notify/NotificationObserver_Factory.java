/*
 * Builds a NotificationObserver from five dependencies, each held as a Dagger provider. Either
 * create() or the constructor captures the providers, and the factory keeps no other state. get()
 * asks each provider for a value in field order: session store, connection manager, notifications,
 * hosts store and context. It then hands them to newInstance, which calls the observer's
 * constructor directly. The factory caches nothing itself, so each get() call runs that
 * constructor again.
 */
package com.cynoren.dshmobile.notify;

import android.content.Context;

import com.cynoren.dshmobile.connection.ConnectionManager;
import com.cynoren.dshmobile.connection.HostsStore;
import com.cynoren.dshmobile.data.SessionStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NotificationObserver_Factory implements Factory<NotificationObserver> {
  private final Provider<SessionStore> storeProvider;

  private final Provider<ConnectionManager> connectionManagerProvider;

  private final Provider<DshNotifications> notificationsProvider;

  private final Provider<HostsStore> hostsStoreProvider;

  private final Provider<Context> contextProvider;

  public NotificationObserver_Factory(Provider<SessionStore> storeProvider,
      Provider<ConnectionManager> connectionManagerProvider,
      Provider<DshNotifications> notificationsProvider, Provider<HostsStore> hostsStoreProvider,
      Provider<Context> contextProvider) {
    this.storeProvider = storeProvider;
    this.connectionManagerProvider = connectionManagerProvider;
    this.notificationsProvider = notificationsProvider;
    this.hostsStoreProvider = hostsStoreProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public NotificationObserver get() {
    // The providers are resolved on every call. Whatever instance each provider returns at that
    // moment, new or shared depending on its own binding, is the one this observer receives.
    return newInstance(storeProvider.get(), connectionManagerProvider.get(), notificationsProvider.get(), hostsStoreProvider.get(), contextProvider.get());
  }

  public static NotificationObserver_Factory create(Provider<SessionStore> storeProvider,
      Provider<ConnectionManager> connectionManagerProvider,
      Provider<DshNotifications> notificationsProvider, Provider<HostsStore> hostsStoreProvider,
      Provider<Context> contextProvider) {
    return new NotificationObserver_Factory(storeProvider, connectionManagerProvider, notificationsProvider, hostsStoreProvider, contextProvider);
  }

  /**
   * This static method builds an observer from dependencies already in hand, with no providers
   * involved. Its argument order mirrors the constructor's parameters.
   */
  public static NotificationObserver newInstance(SessionStore store,
      ConnectionManager connectionManager, DshNotifications notifications, HostsStore hostsStore,
      Context context) {
    return new NotificationObserver(store, connectionManager, notifications, hostsStore, context);
  }
}
