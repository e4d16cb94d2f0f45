/*
 * Shared string constants for a stream path, two event endpoints and two event names.
 */
package com.cynoren.dshmobile.core.wire.dto

const val REMOTE_STREAM_MUX_PATH: String = "/api/remote.mux"

/**
 * The backslash keeps the dollar sign literal instead of starting a string template.
 */
const val REMOTE_EVENT_STREAM_ENDPOINT: String = "\$events"

const val REMOTE_EVENT_RESULT_ENDPOINT: String = "\$events/result"

const val APPROVAL_REQUEST_EVENT: String = "approval/request"

const val USER_QUESTIONS_REQUEST_EVENT: String = "user-questions/request"
