/*
 * Declares an empty final class that has no fields, constructors or methods.
 */
package com.cynoren.dshmobile;

public final class DshApplication_ComponentTreeDeps {
}
