/*
 * Exposes KeyModule's constant true key entry for PairViewModel as a Factory<Boolean>. get() boxes
 * the result of provide(), which delegates to PairViewModel_HiltModules.KeyModule.provide.
 * create() returns one shared factory instance that has no fields.
 */
package com.cynoren.dshmobile.ui.screens.pair;

import dagger.internal.Factory;

public final class PairViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PairViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PairViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final PairViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PairViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
