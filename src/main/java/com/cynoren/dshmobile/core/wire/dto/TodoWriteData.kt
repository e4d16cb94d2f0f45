package com.cynoren.dshmobile.core.wire.dto

import kotlinx.serialization.Serializable

@Serializable data class TodoWriteData(val todos: List<TodoItem> = emptyList())
