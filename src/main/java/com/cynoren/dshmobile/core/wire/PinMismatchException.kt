package com.cynoren.dshmobile.core.wire

import java.security.cert.CertificateException

/**
 * The relay's certificate didn't match the pin stored for it.
 *
 * Carries both the expected and the presented pin.
 */
class PinMismatchException(
    val expected: String,
    val presented: String,
) : CertificateException("relay public key does not match the pin recorded when this device paired")
