/*
 * Runs a live shell from the host inside a WebView. The composable builds the page and its
 * JavaScript bridge and waits for the page to report ready. It then fetches the terminal
 * environment and opens the duplex attach stream. attachTerminal runs two loops over that stream.
 * Frames coming down go to a frame collector along with the view, while typed input queued from
 * the bridge is consumed against an input ledger sized by the environment. A snapshot frame
 * unlocks writing, and each accepted ack releases queued commands through flushAttachDuplexBytes.
 */
package com.cynoren.dshmobile.ui.screens.main

import android.annotation.SuppressLint
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.RemoteStream
import com.cynoren.dshmobile.core.wire.TerminalInputLedger
import com.cynoren.dshmobile.core.wire.dto.TerminalEnvironment
import com.cynoren.dshmobile.core.wire.requestOf
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.put

/*
 * The terminal of a workspace panel: a shell in the session's folder on the host.
 * - terminal/environment {"request":{"sessionId"}} -> TerminalEnvironment (largest write, largest size)
 * - terminal/attach, a duplex stream, {"request":{"sessionId"}}: down {"type":"snapshot","sequence","data"} (the
 *   screen so far), then {"type":"output","sequence": previous + 1,"data"}, and {"type":"ack","sequence"} for each
 *   command taken; up the commands of TerminalInputLedger ({"type":"write"|"resize","sequence",...}).
 * The screen is a WebView page that draws the frames (renderFrame) and posts what is typed and its size through the
 * "TerminalHost" bridge as {"type":"ready"|"input"|"resize"}.
 */

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun TerminalPanel(store: SessionStore, state: PanelState, modifier: Modifier = Modifier) {
    val key = state.key
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This unbounded queue is shared by the bridge and the input consumer, so queuing input never
    // waits. Remembering it per key gives a new session an empty queue.
    val input = remember(key) { Channel<String>(Channel.UNLIMITED) }
    // Handed to the bridge; the attach effect is keyed on its value, so a change re-runs the
    // attach.
    val ready = remember(key) { mutableStateOf(false) }
    var problem by remember(key) { mutableStateOf<String?>(null) }
    // Both strings are resolved here because stringResource can only be called during composition,
    // not inside the effect.
    val offline = stringResource(R.string.common_offline)
    val failed = stringResource(R.string.err_generic)
    // One WebView per session key survives recomposition; a new key builds a new view, bridge and
    // page.
    val view = remember(key) {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            // The page calls TerminalHost.postMessage, so this name must match the one its script
            // uses.
            addJavascriptInterface(TerminalBridge(scope, input, ready), "TerminalHost")
            // A null base URL loads the inline page as about:blank, with nothing fetched from the
            // network.
            loadDataWithBaseURL(null, TERMINAL_PAGE, "text/html", "utf-8", null)
        }
    }
    // Tied to the view, so its cleanup runs when the key changes or the panel leaves composition.
    DisposableEffect(view) { TerminalScreenDisposable(input, view) }
    // Attaches once the page can draw what arrives.
    LaunchedEffect(view, ready.value) {
        // Until the page reports ready nothing is attached, because frames sent earlier would have
        // nowhere to draw.
        if (!ready.value) return@LaunchedEffect
        // Clears an earlier error so a fresh attach starts without a stale banner.
        problem = null
        try {
            // error() throws IllegalStateException carrying the offline text, which the catch
            // below turns into the banner.
            val api = store.apiForHost(key.host) ?: error(offline)
            val mux = store.muxForHost(key.host) ?: error(offline)
            // The environment comes before the stream opens because its input limit sizes the
            // ledger inside attachTerminal.
            val env = api.call("terminal/environment", requestOf { put("sessionId", key.sessionId) }, TerminalEnvironment.serializer()).requireValue()
            val stream = mux.open("terminal/attach", requestOf { put("sessionId", key.sessionId) })
            try {
                // The last argument is the input-refused callback; it only sets the generic error
                // text.
                attachTerminal(stream, env, input, view, failed) { problem = failed }
            } finally {
                // Cancelled in finally so the stream closes on a normal end, on failure and on
                // cancellation alike.
                stream.cancel()
            }
        } catch (e: CancellationException) {
            // Rethrown so leaving composition or a key change cancels quietly instead of showing
            // an error.
            throw e
        } catch (e: Exception) {
            // Any other failure becomes the banner text, including the offline error above and a
            // refused send from flushAttachDuplexBytes; an exception without a message falls back
            // to the generic text.
            problem = e.message ?: failed
        }
    }
    Column(modifier) {
        problem?.let { Text(it, color = DsTheme.colors.error, style = DsType.small13) }
        // factory returns the remembered view instead of creating one, so the same WebView is
        // reused; weight lets it fill the column below the error line.
        AndroidView(factory = { view }, modifier = Modifier.fillMaxWidth().weight(1f))
    }
}

/** Carries what is typed up [stream] and draws what comes down, until the stream ends. */
private suspend fun attachTerminal(stream: RemoteStream, env: TerminalEnvironment, input: Channel<String>, view: WebView, gapMessage: String, onInputRefused: () -> Unit) = coroutineScope {
    // Built fresh for each attach, so no queued commands carry over from an earlier stream.
    val ledger = TerminalInputLedger(env.maxInputBytes, null)
    // Input counts only once the screen so far has arrived.
    val writable = Ref.BooleanRef()
    // Size boxes shared with the input consumer; they start at 0.
    val cols = Ref.IntRef()
    val rows = Ref.IntRef()
    // The consumer is a child of this coroutineScope, so a failure in either loop cancels the
    // other and propagates to the caller.
    val consumer = launch { consumeTerminalInput(input, writable, ledger, env, cols, rows, onInputRefused, view, stream, gapMessage) }
    // The handler sees every frame. A snapshot opens input, and an ack the ledger accepts sends
    // whatever the ledger now releases.
    val frames = TerminalFrameCollector(Ref.ObjectRef(), gapMessage, { frame ->
        when (frame.type) {
            "snapshot" -> writable.element = true
            "ack" -> if (frame.sequence?.let(ledger::acknowledge) == true) flushAttachDuplexBytes(writable, ledger, stream, gapMessage)
        }
    }, view)
    // A null from receive marks the end of the stream and ends the loop.
    while (true) frames.emit(stream.receive() ?: break)
    // coroutineScope waits for its children, so the consumer is cancelled explicitly once frames
    // stop.
    consumer.cancel()
}

/** Sends up [stream] the commands [ledger] releases; a send the stream refuses ends input with [gapMessage]. */
internal fun flushAttachDuplexBytes(writable: Ref.BooleanRef, ledger: TerminalInputLedger, stream: RemoteStream, gapMessage: String) {
    // Sends the drained commands in the order the ledger yields them and stops at the first
    // refusal.
    for (command in ledger.drain()) {
        if (!stream.send(command)) {
            // Input is shut before throwing, so nothing more is written to a stream that refused a
            // send.
            writable.element = false
            // The exception escapes attachTerminal and ends up as the panel's error text in
            // TerminalPanel's catch.
            throw IllegalStateException(gapMessage)
        }
    }
}

/** The page's messages, handed to the composition's scope. */
private class TerminalBridge(
    private val scope: CoroutineScope,
    private val input: Channel<String>,
    private val ready: MutableState<Boolean>,
) {
    /**
     * WebView calls this on a background thread of its own; launching on the composition's scope
     * moves the handling onto that scope's dispatcher.
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        scope.launch { handleTerminalMessage(input, message, ready) }
    }
}

/** The terminal's screen: the frames as text, keys and its size in characters posted back. */
private const val TERMINAL_PAGE = """<html><head><meta name="viewport" content="width=device-width">
<style>body{margin:0;background:#111;color:#ddd;font:13px monospace}#s{white-space:pre-wrap;word-break:break-all;margin:0;padding:6px;min-height:100vh}#k{position:fixed;opacity:0;top:0;left:0;width:1px;height:1px}</style>
</head><body><pre id="s"></pre><textarea id="k" autocapitalize="off" autocomplete="off"></textarea><script>
var s=document.getElementById('s'),k=document.getElementById('k');
function post(m){TerminalHost.postMessage(JSON.stringify(m))}
function clean(t){return (t||'').replace(/\x1b\[[0-9;?]*[A-Za-z]/g,'').replace(/\r/g,'')}
function size(){post({type:'resize',cols:Math.floor(s.clientWidth/7.8),rows:Math.floor(window.innerHeight/16)})}
function renderFrame(f){if(f.type=='snapshot'){s.textContent=clean(f.data);size()}else if(f.type=='output')s.textContent+=clean(f.data);else return;window.scrollTo(0,document.body.scrollHeight)}
var term={resize:function(c,r){}};
document.body.onclick=function(){k.focus()};
k.addEventListener('input',function(){if(k.value){post({type:'input',data:k.value});k.value=''}});
k.addEventListener('keydown',function(e){var m={Enter:'\n',Backspace:'\x7f',Tab:'\t',Escape:'\x1b'}[e.key];if(m){post({type:'input',data:m});e.preventDefault()}});
window.onresize=size;post({type:'ready'});
</script></body></html>"""
