package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.DshApiClient
import com.cynoren.dshmobile.core.wire.RpcResult
import com.cynoren.dshmobile.core.wire.automationCatalog
import com.cynoren.dshmobile.core.wire.dto.AutomationTask

/** One-shot automation catalog probe. */
internal suspend fun automationCatalogProbe(api: DshApiClient): RpcResult<List<AutomationTask>> =
    api.automationCatalog()
