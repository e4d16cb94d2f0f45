/*
 * Declares the method a component implements to fill a DshApplication's injected fields.
 */
package com.cynoren.dshmobile;

public interface DshApplication_GeneratedInjector {
  void injectDshApplication(DshApplication dshApplication);
}
