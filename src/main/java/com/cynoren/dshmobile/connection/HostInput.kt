package com.cynoren.dshmobile.connection

/** A normalized host-field value. */
data class HostInput(val host: String, val port: Int?, val useTls: Boolean?, val basePath: String = "")
