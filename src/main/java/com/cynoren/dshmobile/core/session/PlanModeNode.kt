/*
 * Chat node recording a sequence number and a boolean active flag.
 */
package com.cynoren.dshmobile.core.session

data class PlanModeNode(override val seq: Long, val active: Boolean) : ChatNode
