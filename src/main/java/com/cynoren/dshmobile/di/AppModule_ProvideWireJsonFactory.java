/*
 * Wraps AppModule.provideWireJson as a Dagger factory with no inputs for the kotlinx Json
 * instance. create returns one shared factory object.
 */
package com.cynoren.dshmobile.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.serialization.json.Json;

public final class AppModule_ProvideWireJsonFactory implements Factory<Json> {
  @Override
  public Json get() {
    // Each get calls the module method again. Whether the same Json comes back is up to AppModule.
    return provideWireJson();
  }

  public static AppModule_ProvideWireJsonFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Json provideWireJson() {
    // A null from the module method raises an exception here instead of reaching consumers.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideWireJson());
  }

  private static final class InstanceHolder {
    private static final AppModule_ProvideWireJsonFactory INSTANCE = new AppModule_ProvideWireJsonFactory();
  }
}
