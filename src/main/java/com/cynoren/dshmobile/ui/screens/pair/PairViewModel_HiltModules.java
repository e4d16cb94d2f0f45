/*
 * Registers PairViewModel with Hilt's view model map through two Dagger modules. KeyModule puts a
 * constant true value into the key set under the PairViewModel class key. BindsModule binds a
 * PairViewModel instance as a ViewModel under that same lazy class key.
 */
package com.cynoren.dshmobile.ui.screens.pair;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PairViewModel_HiltModules {
  private PairViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PairViewModel.class)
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
    @LazyClassKey(PairViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PairViewModel vm);
  }
}
