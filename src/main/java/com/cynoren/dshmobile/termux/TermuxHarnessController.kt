/*
 * Starts and stops the harness on the phone and installs app updates by handing shell scripts to
 * Termux through the bridge, one operation at a time. A call to start, stop or install goes
 * through dispatch, which shows a pending state in control and then runs the script on a
 * background scope. outcome reads the last `@dsh` marker line in the script's output and turns it
 * into the next control state. A start that finds the harness running also registers the port as a
 * known host. When the script printed a sign-in token, that token is exchanged for a session
 * against the loopback address.
 */
package com.cynoren.dshmobile.termux

import android.content.Intent
import com.cynoren.dshmobile.connection.HarnessSessionStore
import com.cynoren.dshmobile.connection.HostsStore
import com.cynoren.dshmobile.core.wire.SessionExchange
import com.cynoren.dshmobile.update.AvailableUpdate
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Runs the harness on this phone through Termux ([TermuxBridge]): start, stop, and the app
 * update's install. Each script ends its output with a `@dsh <marker>` line ([ScriptMarker]);
 * a start also prints `@dsh token <token>` when the harness printed a sign-in token, which is
 * traded for a session cookie ([HarnessSessionStore]). [control] is what the cards show.
 */
@Singleton
class TermuxHarnessController @Inject constructor(
    private val bridge: TermuxBridge,
    private val hostsStore: HostsStore,
    private val sessions: HarnessSessionStore,
) {
    /**
     * The SupervisorJob means one failed run does not cancel the scope for later runs. Work
     * happens on Dispatchers.Default, away from the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The state starts at Idle and is written only by dispatch, by the coroutine that dispatch
     * launches, and by clear. Both dispatch and clear check its busy flag before writing.
     */
    private val _control = MutableStateFlow<HarnessControl>(HarnessControl.Idle)
    val control: StateFlow<HarnessControl> = _control.asStateFlow()

    /**
     * The bridge is asked again on every read, so the value is not cached and can change between
     * reads.
     */
    val termuxInstalled: Boolean get() = bridge.isInstalled()

    fun hasPermission(): Boolean = bridge.hasPermission()

    fun launchIntent(): Intent? = bridge.launchIntent()

    /**
     * The Starting state appears at once, and outcome replaces it when the script finishes or the
     * bridge gives up.
     */
    fun start(port: Int) = dispatch(
        HarnessControl.Starting(port),
        TermuxCommand(startScript(port), "Start the DSH harness", START_TIMEOUT_MS, TermuxCommandKind.START, port),
    )

    fun stop(port: Int) = dispatch(
        HarnessControl.Stopping(port),
        TermuxCommand(stopScript(port), "Stop the DSH harness", STOP_TIMEOUT_MS, TermuxCommandKind.STOP, port),
    )

    /** Downloads [update]'s package in Termux and opens it in the system installer. */
    fun install(update: AvailableUpdate) {
        // Without a package URL the install is skipped and control stays as it was.
        val apk = update.apk ?: return
        // The version keeps only letters, digits, dots and dashes, so "1.4.0+rc 2" names the file
        // dsh-1.4.0rc2.apk. The path sits in double quotes so the shell still expands $TMPDIR.
        val file = "\"\$TMPDIR/dsh-${update.version.filter { it.isLetterOrDigit() || it in ".-" }}.apk\""
        // Each step that fails echoes its own marker and exits with status 0, so the marker line,
        // not the exit code, tells outcome what happened. "installing" is printed only after
        // termux-open succeeds.
        val script = "curl -fsSL -o $file ${quoted(apk)} || { echo '$MARK download-failed'; exit 0; }\n" +
            "termux-open $file || { echo '$MARK open-failed'; exit 0; }\necho '$MARK installing'\n"
        dispatch(
            HarnessControl.Installing(update.version),
            TermuxCommand(script, "Update DSH to ${update.version}", INSTALL_TIMEOUT_MS, TermuxCommandKind.INSTALL),
        )
    }

    /** The command a user can paste into Termux to install [update]; null when the feed names no package. */
    fun installCommand(update: AvailableUpdate): String? = update.apk?.let {
        "curl -fsSL -o \"\$TMPDIR/dsh.apk\" ${quoted(it)} && termux-open \"\$TMPDIR/dsh.apk\""
    }

    /** Clears a settled state (a failure, or Started once shown); an operation in flight stays. */
    fun clear() = _control.update { if (it.busy) it else HarnessControl.Idle }

    /**
     * A call made while an operation is busy is dropped without any signal to the caller. The
     * pending state is set before the launch, so the UI shows it right away.
     */
    private fun dispatch(pending: HarnessControl, command: TermuxCommand) {
        if (_control.value.busy) return
        _control.value = pending
        scope.launch { _control.value = outcome(command, bridge.run(command)) }
    }

    /**
     * Maps the bridge's result to the next control state. Only the Started/AlreadyRunning and
     * Stopped/NotRunning/Installing branches return early; every other branch becomes a Failed
     * state.
     */
    private suspend fun outcome(command: TermuxCommand, result: TermuxResult): HarnessControl {
        // Install commands carry no port and get 0. Only the start script prints the markers whose
        // branch uses the port.
        val port = command.port ?: 0
        val failure: HarnessControlFailure = when (result) {
            is TermuxResult.Ok -> {
                // Lines are trimmed so that markers still match when the output has stray
                // indentation or CRLF endings.
                val lines = result.stdout.lines().map { it.trim() }
                // The tail gets the non-marker stdout lines followed by stderr, drops blank lines,
                // and keeps the last 20. For example, the log lines a crashed start printed before
                // `@dsh exited` become the failure's detail.
                val tail = (lines.filterNot { it.startsWith(MARK) } + result.stderr.lines())
                    .filter { it.isNotBlank() }.takeLast(TAIL_LINES).joinToString("\n")
                // Only the last marker line counts, and token lines are never taken as the marker.
                when (val marker = markerOf(lines, tail)) {
                    ScriptMarker.Started, ScriptMarker.AlreadyRunning -> {
                        hostsStore.addKnownPort(port)
                        // If several token lines appear, the last one wins. For example, "@dsh
                        // token ab.c_9" yields "ab.c_9".
                        val token = lines.lastOrNull { it.startsWith("$MARK token ") }?.substringAfter("$MARK token ")?.trim()
                        return HarnessControl.Started(port, signIn(port, token))
                    }
                    // A stop, finding nothing to stop, or an installer that opened all return
                    // control to Idle.
                    ScriptMarker.Stopped, ScriptMarker.NotRunning, ScriptMarker.Installing -> return HarnessControl.Idle
                    ScriptMarker.MissingNode -> HarnessControlFailure.NodeMissing
                    ScriptMarker.MissingDsh -> HarnessControlFailure.DshMissing
                    is ScriptMarker.Exited -> HarnessControlFailure.Exited(marker.tail)
                    is ScriptMarker.ReadyTimeout -> HarnessControlFailure.ReadyTimeout(marker.tail)
                    // The detail is the output tail, or the marker's own name when the script
                    // printed nothing else.
                    ScriptMarker.DownloadFailed, ScriptMarker.ChecksumFailed, ScriptMarker.OpenFailed ->
                        HarnessControlFailure.InstallFailed(tail.ifBlank { marker.toString() })
                    // The script ended without its marker: it failed before reaching one.
                    null -> HarnessControlFailure.Exited(tail)
                }
            }
            // The bridge's own failures never reach markerOf; each one maps straight to a failure
            // kind.
            TermuxResult.NotInstalled -> HarnessControlFailure.TermuxUnavailable(null)
            TermuxResult.PermissionDenied -> HarnessControlFailure.PermissionDenied
            TermuxResult.ExternalAppsDisabled -> HarnessControlFailure.ExternalAppsDisabled
            is TermuxResult.ServiceUnavailable -> HarnessControlFailure.TermuxUnavailable(result.detail)
            is TermuxResult.Failed -> HarnessControlFailure.TermuxUnavailable(result.errmsg)
            // A bridge timeout is shown as a ready timeout with an empty tail.
            TermuxResult.Timeout -> HarnessControlFailure.ReadyTimeout("")
        }
        // An install reports every failure as one, with what went wrong as its detail.
        val reported = if (command.kind == TermuxCommandKind.INSTALL && failure !is HarnessControlFailure.InstallFailed) {
            // For example, a PermissionDenied result during an install becomes InstallFailed, with
            // the PermissionDenied failure's string as its detail.
            HarnessControlFailure.InstallFailed(failure.toString())
        } else {
            failure
        }
        return HarnessControl.Failed(reported)
    }

    /**
     * A null or empty token gives NO_TOKEN without any network call. Otherwise the three exchange
     * outcomes map one-to-one onto sign-in results.
     */
    private suspend fun signIn(port: Int, token: String?): StartSignIn {
        if (token.isNullOrEmpty()) return StartSignIn.NO_TOKEN
        return when (sessions.exchange(LOOPBACK_HOST, port, token)) {
            is SessionExchange.Granted -> StartSignIn.SIGNED_IN
            is SessionExchange.Refused -> StartSignIn.REFUSED
            is SessionExchange.Unreachable -> StartSignIn.UNREACHABLE
        }
    }

    private fun markerOf(lines: List<String>, tail: String): ScriptMarker? =
        when (lines.lastOrNull { it.startsWith(MARK) && !it.startsWith("$MARK token ") }?.removePrefix(MARK)?.trim()) {
            "installing" -> ScriptMarker.Installing
            "missing-node" -> ScriptMarker.MissingNode
            "missing-dsh" -> ScriptMarker.MissingDsh
            "download-failed" -> ScriptMarker.DownloadFailed
            "checksum-failed" -> ScriptMarker.ChecksumFailed
            "started" -> ScriptMarker.Started
            "already-running" -> ScriptMarker.AlreadyRunning
            "stopped" -> ScriptMarker.Stopped
            "not-running" -> ScriptMarker.NotRunning
            "exited" -> ScriptMarker.Exited(tail)
            "ready-timeout" -> ScriptMarker.ReadyTimeout(tail)
            "open-failed" -> ScriptMarker.OpenFailed
            else -> null
        }

    /**
     * Wraps the string in single quotes for the shell. Each quote inside becomes '\'' (close the
     * quote, add an escaped quote, reopen), so "it's" becomes 'it'\''s'.
     */
    private fun quoted(s: String) = "'" + s.replace("'", "'\\''") + "'"

    /**
     * Starts `dsh serve` in the background (its pid in a file per port), then waits until the port
     * answers and passes on the sign-in token the harness printed to its log.
     */
    private fun startScript(port: Int) = """
        command -v node >/dev/null 2>&1 || { echo '$MARK missing-node'; exit 0; }
        command -v dsh >/dev/null 2>&1 || { echo '$MARK missing-dsh'; exit 0; }
        pid="${'$'}HOME/.dsh-harness-$port.pid"; log="${'$'}HOME/.dsh-harness-$port.log"
        token() { t=${'$'}(sed -n 's/.*token[=:] *\([A-Za-z0-9._~-]*\).*/\1/p' "${'$'}log" | tail -n 1); [ -n "${'$'}t" ] && echo "$MARK token ${'$'}t"; }
        if [ -f "${'$'}pid" ] && kill -0 "${'$'}(cat "${'$'}pid")" 2>/dev/null; then token; echo '$MARK already-running'; exit 0; fi
        nohup dsh serve --port $port >"${'$'}log" 2>&1 &
        echo ${'$'}! >"${'$'}pid"
        for i in ${'$'}(seq 60); do
          sleep 1
          kill -0 "${'$'}(cat "${'$'}pid")" 2>/dev/null || { tail -n $TAIL_LINES "${'$'}log"; echo '$MARK exited'; exit 0; }
          if curl -s -o /dev/null "http://$LOOPBACK_HOST:$port/"; then token; echo '$MARK started'; exit 0; fi
        done
        tail -n $TAIL_LINES "${'$'}log"; echo '$MARK ready-timeout'
    """.trimIndent()

    /**
     * Kills the pid recorded by the start script for this port. The pid file is removed whether or
     * not the kill worked, and only a successful kill reports "stopped".
     */
    private fun stopScript(port: Int) = """
        pid="${'$'}HOME/.dsh-harness-$port.pid"
        if [ -f "${'$'}pid" ] && kill "${'$'}(cat "${'$'}pid")" 2>/dev/null; then rm -f "${'$'}pid"; echo '$MARK stopped'; else rm -f "${'$'}pid"; echo '$MARK not-running'; fi
    """.trimIndent()

    /**
     * TAIL_LINES sets both the Kotlin tail and the shell's `tail -n`. The start timeout covers the
     * script's 60 one-second readiness polls with time to spare. The install timeout leaves room
     * for the download.
     */
    private companion object {
        const val MARK = "@dsh"
        const val LOOPBACK_HOST = "127.0.0.1"
        const val TAIL_LINES = 20
        const val START_TIMEOUT_MS = 90_000L
        const val STOP_TIMEOUT_MS = 15_000L
        const val INSTALL_TIMEOUT_MS = 180_000L
    }
}
