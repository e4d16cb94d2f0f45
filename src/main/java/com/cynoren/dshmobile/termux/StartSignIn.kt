package com.cynoren.dshmobile.termux

/** Sign-in state observed after starting the server. */
enum class StartSignIn {
    /**
     * Four outcomes; a `when` over this enum must cover each.
     */
    SIGNED_IN,

    NO_TOKEN,

    REFUSED,

    UNREACHABLE,
}
