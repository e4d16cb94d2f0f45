package com.cynoren.dshmobile.ui.screens.main

/** One thing the `@` picker offers to reference: its [label], [kind] ("file" or "folder") and [target] path. */
data class ComposerReferenceUi(val label: String, val kind: String, val target: String)
