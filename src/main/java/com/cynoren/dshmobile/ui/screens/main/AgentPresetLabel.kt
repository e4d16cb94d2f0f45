package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.dto.AgentPresetListValue

/** The built-in presets' names and descriptions, by preset id. */
private val BUILT_IN_PRESETS = mapOf(
    "code" to (R.string.preset_code_name to R.string.preset_code_desc),
    "cordis" to (R.string.preset_cordis_name to R.string.preset_cordis_desc),
    "minimal" to (R.string.preset_minimal_name to R.string.preset_minimal_desc),
    "standard" to (R.string.preset_standard_name to R.string.preset_standard_desc),
)

/** The name shown for the agent preset [id]: the host's name for it, a built-in preset's own name, or the id. */
@Composable
fun agentPresetLabel(id: String, presets: AgentPresetListValue?): String =
    presets?.presets?.firstOrNull { it.id == id }?.name?.takeIf { it.isNotBlank() }
        ?: BUILT_IN_PRESETS[id]?.let { stringResource(it.first) }
        ?: id

/** The description shown for the agent preset [id]: the host's, else a built-in preset's, else null. */
@Composable
internal fun agentPresetDescription(id: String, description: String?): String? =
    description?.takeIf { it.isNotBlank() } ?: BUILT_IN_PRESETS[id]?.let { stringResource(it.second) }
