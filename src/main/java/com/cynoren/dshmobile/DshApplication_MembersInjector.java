/*
 * Fills DshApplication's notificationObserver field with an instance taken from a Provider at
 * injection time.
 */
package com.cynoren.dshmobile;

import com.cynoren.dshmobile.notify.NotificationObserver;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DshApplication_MembersInjector implements MembersInjector<DshApplication> {
  private final Provider<NotificationObserver> notificationObserverProvider;

  public DshApplication_MembersInjector(Provider<NotificationObserver> notificationObserverProvider) {
    this.notificationObserverProvider = notificationObserverProvider;
  }

  public static MembersInjector<DshApplication> create(
      Provider<NotificationObserver> notificationObserverProvider) {
    return new DshApplication_MembersInjector(notificationObserverProvider);
  }

  @Override
  public void injectMembers(DshApplication instance) {
    // get() runs once per injectMembers call, so the binding's scope decides whether the instance
    // is shared.
    injectNotificationObserver(instance, notificationObserverProvider.get());
  }

  /**
   * Static so a component can set the field without building this injector; the field cannot be
   * private for this assignment to compile.
   */
  public static void injectNotificationObserver(DshApplication instance,
      NotificationObserver notificationObserver) {
    instance.notificationObserver = notificationObserver;
  }
}
