/*
 * Maps every `PairFailure` to its string resource. The `when` has no `else`, so adding a failure
 * type will not compile until it gets a message. Types that carry data are matched with `is`, but
 * their contents are not used in the text.
 */
package com.cynoren.dshmobile.ui.screens.pair

import androidx.annotation.StringRes
import com.cynoren.dshmobile.R

/** The message shown for this pairing failure. */
@StringRes
internal fun PairFailure.messageRes(): Int = when (this) {
    is PairFailure.Unreachable -> R.string.pair_fail_unreachable
    is PairFailure.RateLimited -> R.string.pair_fail_rate_limited
    PairFailure.InvalidCode -> R.string.pair_fail_code
    PairFailure.Rejected -> R.string.pair_fail_rejected
    PairFailure.Expired -> R.string.pair_fail_expired
    is PairFailure.NotARelay -> R.string.pair_fail_not_a_relay
    is PairFailure.HostRefused -> R.string.pair_fail_host_refused
    PairFailure.InvalidUrl -> R.string.pair_fail_url
    is PairFailure.TooNew -> R.string.pair_fail_too_new
    is PairFailure.CertificateMismatch -> R.string.pair_fail_certificate
    PairFailure.NotAPairingCode -> R.string.pair_fail_not_a_code
}
