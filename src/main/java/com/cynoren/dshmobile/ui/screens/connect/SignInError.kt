package com.cynoren.dshmobile.ui.screens.connect

/** Why an in-app Sign-in failed. */
enum class SignInError {
    /** There is no host to sign in against. */
    NoHost,

    /** The host refused the sign-in. */
    Refused,

    /** The host could not be reached. */
    Unreachable,
}
