/*
 * Combines a permission selection with an optional catalog, returning null when there is no
 * selection.
 */
package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.dto.PermissionCatalog
import com.cynoren.dshmobile.core.wire.dto.PermissionSelect

/**
 * Catalog options, when present, replace the selection's own options.
 */
internal suspend fun mergePermissions(
    select: PermissionSelect?,
    catalog: PermissionCatalog?
): PermissionSelect? {
    if (select == null) return null
    // A null catalog or null catalog options keep the selection's own options.
    val mergedOptions = catalog?.options ?: select.options
    return select.copy(options = mergedOptions)
}
