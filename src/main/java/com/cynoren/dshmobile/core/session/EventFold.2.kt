package com.cynoren.dshmobile.core.session

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

const val REWIND_SOURCE_KIND = "dsh-rewind"

internal fun SessionEventEnvelope.foldsToNode(): Boolean =
    !isSurfaceReplacement ||
        type == "user/message" && sourceKindOf() == REWIND_SOURCE_KIND

private fun SessionEventEnvelope.sourceKindOf(): String? =
    ((data as? JsonObject)?.get("source") as? JsonObject)?.get("kind")?.jsonPrimitive?.contentOrNull
