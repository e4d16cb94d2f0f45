/*
 * Closed set of Termux command outcomes, so an exhaustive when over it must handle all seven
 * cases.
 */
package com.cynoren.dshmobile.termux

sealed interface TermuxResult {
    data class Ok(val stdout: String, val stderr: String, val exitCode: Int) : TermuxResult

    /**
     * When built by classifyResult, err is never -1 here.
     */
    data class Failed(val err: Int, val errmsg: String?) : TermuxResult

    data object ExternalAppsDisabled : TermuxResult

    data object NotInstalled : TermuxResult

    data object PermissionDenied : TermuxResult

    data class ServiceUnavailable(val detail: String?) : TermuxResult

    data object Timeout : TermuxResult
}
