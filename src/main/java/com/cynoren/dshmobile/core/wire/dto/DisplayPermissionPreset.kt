package com.cynoren.dshmobile.core.wire.dto

/** The label of a permission preset: its [name], or its [value] written as words when it has none. */
fun displayPermissionPreset(value: String, name: String): String =
    name.ifBlank { value.replace('-', ' ').replaceFirstChar { it.uppercase() } }
