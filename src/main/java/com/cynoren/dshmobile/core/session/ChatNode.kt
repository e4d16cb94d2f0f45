/*
 * Common base of every folded conversation entry; each node exposes only its seq.
 */
package com.cynoren.dshmobile.core.session

/**
 * One entry of a folded conversation. [seq] is the seq of the event the node came from; a node of
 * the live assistant stream carries the seq its committed message is expected at.
 */
interface ChatNode {
    val seq: Long
}
