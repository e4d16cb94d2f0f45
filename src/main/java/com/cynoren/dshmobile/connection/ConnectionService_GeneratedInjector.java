package com.cynoren.dshmobile.connection;

/**
 * Generated entry point to inject dependencies into {@link ConnectionService}.
 */
public interface ConnectionService_GeneratedInjector {
  /**
   * Android creates services itself, so dependencies are set on fields after construction.
   */
  void injectConnectionService(ConnectionService connectionService);
}
