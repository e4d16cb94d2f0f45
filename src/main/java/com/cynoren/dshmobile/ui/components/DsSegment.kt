package com.cynoren.dshmobile.ui.components

/** One choice of a [DsSegmented] control: the [value] reported on selection and its [label]. */
data class DsSegment(val value: String, val label: String)
