package com.cynoren.dshmobile.ui.screens.pair

/** Where the host key used for pairing came from. */
enum class KeyProvenance {
    /**
     * Declaration order sets ordinal values, so reordering changes anything that stores or
     * compares ordinals.
     */
    Plaintext,

    Verified,

    /** The key is trusted on first use (TOFU). */
    TrustedOnFirstUse,
}
