package com.cynoren.dshmobile.core.wire

import kotlinx.coroutines.delay

/** Default sleep, backed by coroutine delay. */
internal suspend fun defaultSleep(ms: Long) = delay(ms)
