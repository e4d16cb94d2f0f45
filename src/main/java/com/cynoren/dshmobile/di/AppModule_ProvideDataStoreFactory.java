/*
 * A Dagger Factory for the DataStore binding. It holds a provider of the application Context and,
 * on every get, passes that context to AppModule.INSTANCE.provideDataStore. get keeps no instance
 * of its own, so each call asks the module again.
 */
package com.cynoren.dshmobile.di;

import android.content.Context;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Written by hand in the shape dagger-compiler generates for AppModule.provideDataStore: javac's
 * Dagger round sees the Kotlin module only as a compiled class and generates no factory for it.
 */
public final class AppModule_ProvideDataStoreFactory implements Factory<DataStore<Preferences>> {
  private final Provider<Context> contextProvider;

  public AppModule_ProvideDataStoreFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DataStore<Preferences> get() {
    return provideDataStore(contextProvider.get());
  }

  public static AppModule_ProvideDataStoreFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideDataStoreFactory(contextProvider);
  }

  public static DataStore<Preferences> provideDataStore(Context context) {
    // AppModule is a Kotlin object, which Java code reaches through INSTANCE. A null result from
    // it throws here rather than being handed on.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDataStore(context));
  }
}
