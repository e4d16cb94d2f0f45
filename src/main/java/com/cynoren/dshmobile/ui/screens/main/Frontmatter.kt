package com.cynoren.dshmobile.ui.screens.main

/**
 * Parsed YAML frontmatter. [fields] are the key/value pairs; [body] is the
 * markdown after the frontmatter.
 */
data class Frontmatter(val fields: List<Pair<String, String>>, val body: String)
