@file:JvmName("PairViewModelKt")

package com.cynoren.dshmobile.ui.screens.pair

import android.os.Build

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * How this remembered host is protected.
 *
 * TLS is a property of the address (`https://` vs `http://`), so provenance is too:
 * plaintext is its own state, not a variant of trust — a plaintext transport has no
 * key to verify.
 */
fun PairUiState.provenance(): KeyProvenance {
    val url = url.trim().toHttpUrlOrNull()
    return when {
        // An unparseable address has a null scheme and so counts as Plaintext.
        url?.scheme != "https" -> KeyProvenance.Plaintext
        // Verified only when a scanned payload carried a fingerprint; typed claims are trusted on
        // first use.
        scanned?.fingerprint != null -> KeyProvenance.Verified
        else -> KeyProvenance.TrustedOnFirstUse
    }
}

// The name the claim offers when none was typed. `Build.MODEL` carries the brand most of
// the time; the prefix check keeps "Google Pixel 8" from arriving as "Google Google Pixel 8".
internal fun defaultDeviceName(): String {
    // When MODEL is null the check yields null, not false, so no prefix is added.
    val prefix = Build.MANUFACTURER?.takeIf { Build.MODEL?.startsWith(it, ignoreCase = true) == false }
    // If both values are missing or blank, the joined text is blank and the fixed fallback is
    // used.
    return listOfNotNull(prefix, Build.MODEL).joinToString(" ").ifBlank { "Android device" }
}
