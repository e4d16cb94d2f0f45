package com.cynoren.dshmobile.termux

/**
 * Classifies a Termux result. An err of -1 signals success. Otherwise, an errmsg containing
 * `allow-external-apps` (case-insensitive) means external apps are disabled in Termux; any other
 * error is reported as a failure.
 */
fun classifyResult(fields: TermuxResultFields): TermuxResult =
    when {
        // Checked first, so a success is never reclassified by its errmsg.
        fields.err == -1 -> TermuxResult.Ok(fields.stdout, fields.stderr, fields.exitCode)
        // A null errmsg matches nothing here and falls through to Failed.
        fields.errmsg.orEmpty().contains("allow-external-apps", ignoreCase = true) ->
            TermuxResult.ExternalAppsDisabled

        else -> TermuxResult.Failed(fields.err, fields.errmsg)
    }
