/*
 * Builds the picker's model value from a catalog and a selection projection, choosing one model
 * and flagging whether its provider can be routed.
 */
package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.dto.ModelCatalog
import com.cynoren.dshmobile.core.wire.dto.ModelSelectionProjection
import com.cynoren.dshmobile.core.wire.dto.SessionModelsValue

/** Pure projection of open-session picker models from wire DTOs. */
internal fun modelsValueOf(catalog: ModelCatalog?, projection: ModelSelectionProjection?): SessionModelsValue? {
    // Without a catalog there is no value, even if a projection exists.
    catalog ?: return null
    // Preference runs next, then lastUsed, then the catalog default; for example, a null next with
    // a set lastUsed picks lastUsed.
    val value = projection?.next
        ?: projection?.lastUsed
        ?: catalog.default
    return SessionModelsValue(
        value,
        catalog.routableProviders.contains(value.provider),
        catalog.groups,
        catalog.failures,
    )
}
