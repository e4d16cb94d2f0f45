package com.cynoren.dshmobile.ui.components

/**
 * Display text of an option together with whether it is the recommended one.
 */
data class OptionLabel(val display: String, val recommended: Boolean)

/** A "(Recommended)" marker in an option label, in either parenthesis style, any case. */
private val recommendedMarker = Regex("\\s*[(（]\\s*recommended\\s*[)）]\\s*", RegexOption.IGNORE_CASE)

/** Splits a "(Recommended)" marker off an option label; the rest, trimmed, is what is shown. */
fun parseRecommendedLabel(label: String): OptionLabel {
    val found = recommendedMarker.containsMatchIn(label)
    return OptionLabel(if (found) recommendedMarker.replace(label, " ").trim() else label, found)
}
