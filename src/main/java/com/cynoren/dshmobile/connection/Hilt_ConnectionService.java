/*
 * Base class for ConnectionService. It builds a ServiceComponentManager on first use and injects
 * the service's fields through it in onCreate, before the platform's onCreate runs. The manager is
 * created once under a lock and is shared by componentManager and generatedComponent, and
 * injection happens at most once per instance.
 */
package com.cynoren.dshmobile.connection;

import android.app.Service;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/** Written by hand in the shape hilt-compiler generates for an @AndroidEntryPoint Service. */
public abstract class Hilt_ConnectionService extends Service implements GeneratedComponentManagerHolder {
  /**
   * Marked volatile so that the unlocked first read in componentManager sees a fully built manager
   * when another thread created it.
   */
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @CallSuper
  @Override
  public void onCreate() {
    // Injection precedes super.onCreate, so a subclass that calls super first already has its
    // fields set in the rest of its own onCreate.
    inject();
    super.onCreate();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected ServiceComponentManager createComponentManager() {
    return new ServiceComponentManager(this);
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  protected void inject() {
    // The flag turns every call after the first into a no-op.
    if (!injected) {
      injected = true;
      ((ConnectionService_GeneratedInjector) this.generatedComponent()).injectConnectionService(UnsafeCasts.<ConnectionService>unsafeCast(this));
    }
  }
}
