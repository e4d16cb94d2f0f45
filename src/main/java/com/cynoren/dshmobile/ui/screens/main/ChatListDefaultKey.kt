/*
 * A key function that ignores its item and always returns null.
 */
package com.cynoren.dshmobile.ui.screens.main

private object ChatListDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
