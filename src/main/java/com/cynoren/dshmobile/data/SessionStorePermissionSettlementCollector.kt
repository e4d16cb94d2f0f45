/*
 * Clears SessionStore's pending permission once a selection update reports that same pending value
 * as current.
 */
package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.dto.PermissionSelect
import kotlinx.coroutines.flow.FlowCollector

internal class SessionStorePermissionSettlementCollector(private val owner: SessionStore) : FlowCollector<PermissionSelect?> {
    override suspend fun emit(value: PermissionSelect?) {
        // When no permission is pending, there is nothing to settle.
        val pending = owner._pendingPermission.value ?: return
        // A null update or a different currentValue leaves the pending permission in place.
        if (value?.currentValue == pending) {
            owner._pendingPermission.value = null
        }
    }
}
