package com.cynoren.dshmobile.data

import com.cynoren.dshmobile.core.wire.DshApiClient

/** Resolves the API client for a host key through the store. */
internal fun pluginApiForHost(store: SessionStore): (String) -> DshApiClient? =
    store::apiForHost
