package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

/** `{}` — result of setting a credential. No fields. */
@Serializable
class CredentialsSetValue
