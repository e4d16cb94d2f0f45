package com.cynoren.dshmobile.ui.screens.main

/** A workspace entry held for its menu: its path and whether it is a folder. */
typealias HeldEntry = Pair<String, Boolean>
