package com.cynoren.dshmobile.ui

/** The screen [AppRoot] shows. */
enum class RootRoute { Settings, Pair, Main, Connect }
