/*
 * Fills the connectionManager and notifications fields of an existing ConnectionService from two
 * providers. injectMembers takes one value from each provider and hands it to a static setter. The
 * static setters can also be called directly to set one field without the providers.
 */
package com.cynoren.dshmobile.connection;

import com.cynoren.dshmobile.notify.DshNotifications;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ConnectionService_MembersInjector implements MembersInjector<ConnectionService> {
  private final Provider<ConnectionManager> connectionManagerProvider;

  private final Provider<DshNotifications> notificationsProvider;

  public ConnectionService_MembersInjector(Provider<ConnectionManager> connectionManagerProvider,
      Provider<DshNotifications> notificationsProvider) {
    this.connectionManagerProvider = connectionManagerProvider;
    this.notificationsProvider = notificationsProvider;
  }

  public static MembersInjector<ConnectionService> create(
      Provider<ConnectionManager> connectionManagerProvider,
      Provider<DshNotifications> notificationsProvider) {
    return new ConnectionService_MembersInjector(connectionManagerProvider, notificationsProvider);
  }

  @Override
  public void injectMembers(ConnectionService instance) {
    // The manager is set before notifications. Until injectMembers returns, the second field may
    // still hold its earlier value.
    injectConnectionManager(instance, connectionManagerProvider.get());
    injectNotifications(instance, notificationsProvider.get());
  }

  public static void injectConnectionManager(ConnectionService instance,
      ConnectionManager connectionManager) {
    // The field is written directly, so ConnectionService must keep connectionManager non-private
    // and visible in this package.
    instance.connectionManager = connectionManager;
  }

  public static void injectNotifications(ConnectionService instance,
      DshNotifications notifications) {
    instance.notifications = notifications;
  }
}
