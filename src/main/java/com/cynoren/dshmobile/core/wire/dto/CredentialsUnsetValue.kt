package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** `{}` — result of unsetting a credential. */
@Serializable
class CredentialsUnsetValue
