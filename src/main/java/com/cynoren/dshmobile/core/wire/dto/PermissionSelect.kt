package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** A permission select: the available options and the currently chosen value. */
@Serializable
data class PermissionSelect(
    val options: List<PresetOption> = emptyList(),
    val currentValue: String,
) {
    /** Selectable options — excludes the non-selectable "custom" sentinel. */
    val selectable: List<PresetOption> get() = options.filterNot { it.value == "custom" }

    /**
     * Searches all options, including "custom"; null when none matches currentValue, first match
     * on duplicates.
     */
    val current: PresetOption? get() = options.firstOrNull { it.value == currentValue }
}
