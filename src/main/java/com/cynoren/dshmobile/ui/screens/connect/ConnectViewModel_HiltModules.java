/*
 * Two Dagger modules put ConnectViewModel into Hilt's view model map. KeyModule contributes a
 * constant true entry, keyed by the class, to the key set. BindsModule binds a ConnectViewModel as
 * a ViewModel under the same lazy class key, so both entries must name the same class.
 */
package com.cynoren.dshmobile.ui.screens.connect;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ConnectViewModel_HiltModules {
  private ConnectViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ConnectViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ConnectViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ConnectViewModel vm);
  }
}
