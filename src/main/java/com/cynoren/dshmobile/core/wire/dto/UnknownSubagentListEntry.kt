/*
 * SubagentListEntry subtype whose kind override accompanies the entry's raw JSON.
 */
package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.json.JsonElement

data class UnknownSubagentListEntry(
    override val kind: String,
    val raw: JsonElement,
) : SubagentListEntry()
