package com.cynoren.dshmobile.termux

/** Why the on-device harness lifecycle flow failed — plain, user-facing language. */
public sealed interface HarnessControlFailure {
    /** Termux isn't available; [detail] optionally explains why. */
    public data class TermuxUnavailable(val detail: String?) : HarnessControlFailure
    /** RUN_COMMAND is blocked or not granted. */
    public data object PermissionDenied : HarnessControlFailure
    /** External apps aren't allowed to run commands in Termux. */
    public data object ExternalAppsDisabled : HarnessControlFailure
    /** `dsh` isn't in Termux yet. */
    public data object DshMissing : HarnessControlFailure
    /** `dsh` is present but not installed yet. */
    public data object NotInstalled : HarnessControlFailure
    /** `node` isn't installed in Termux. */
    public data object NodeMissing : HarnessControlFailure
    /** The harness exited; [tail] is a short output tail. */
    public data class Exited(val tail: String) : HarnessControlFailure
    /** The harness never reported ready; [tail] is a short output tail. */
    public data class ReadyTimeout(val tail: String) : HarnessControlFailure
    /** Install failed; [detail] explains why. */
    public data class InstallFailed(val detail: String) : HarnessControlFailure
}
