package com.cynoren.dshmobile.ui.screens.main

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.WebView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.core.wire.RpcResult
import com.cynoren.dshmobile.data.SessionStore
import com.cynoren.dshmobile.ui.components.DsButton
import com.cynoren.dshmobile.ui.components.DsButtonSize
import com.cynoren.dshmobile.ui.components.DsButtonVariant
import com.cynoren.dshmobile.ui.components.DsCard
import com.cynoren.dshmobile.ui.components.DsIconButton
import com.cynoren.dshmobile.ui.components.FeatherIcons
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun DocumentPreview(
    store: SessionStore,
    key: ComposerKey,
    tab: PreviewTab,
    modifier: Modifier,
    onClose: () -> Unit,
    onDirectory: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = DsTheme.colors
    // Whether the host can open workspace paths; the button stays hidden until this is known to be true.
    var canOpenOnHost by remember(key.host) { mutableStateOf<Boolean?>(null) }
    // Re-run only when the host changes. A missing api, a non-Ok result and a thrown exception all
    // give false, so the button stays hidden.
    LaunchedEffect(key.host) {
        val available = runCatching {
            val host = store.apiForHost(key.host) ?: return@runCatching false
            (host.sessionCanOpenWorkspacePath() as? RpcResult.Ok)?.value ?: false
        }.getOrDefault(false)
        canOpenOnHost = available
    }
    // Resolved here because openOnHost runs in a coroutine, where stringResource cannot be called.
    val openFailed = stringResource(R.string.panel_open_host_failed)
    // Lowercased with Locale.ROOT so "PHOTO.JPG" gives "jpg" whatever the device locale is. A path
    // with no dot gives "", which matches none of the viewer branches below.
    val extension = tab.path.substringAfterLast('.', "").lowercase(Locale.ROOT)
    // This also decides whether the file is loaded as binary bytes or as text.
    val previewable = extension in setOf("png", "jpg", "jpeg", "webp", "gif", "pdf")
    LaunchedEffect(tab) {
        documentPreviewLoad(
            tab = tab,
            scope = scope,
            store = store,
            key = key,
            context = context,
            onDirectory = onDirectory,
            binary = previewable,
        )
    }
    // Reload whenever the stat has been cleared, e.g. by the retry button.
    LaunchedEffect(tab.stat) {
        // A non-null stat means the tab already holds loaded content, so only a cleared stat
        // triggers a load.
        if (tab.stat != null) return@LaunchedEffect
        documentPreviewLoad(
            tab = tab,
            scope = scope,
            store = store,
            key = key,
            context = context,
            onDirectory = onDirectory,
            binary = previewable,
        )
    }
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(DsSpacing.small)) {
        DsCard(verticalArrangement = Arrangement.spacedBy(DsSpacing.tiny)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = if (previewable) FeatherIcons.image else FeatherIcons.fileText,
                    contentDescription = null,
                    tint = colors.labelTertiary,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(DsSpacing.small))
                Column(Modifier.weight(1f)) {
                    // File name, then parent folder and size when they are known.
                    Text(technicalDisplay(tab.path.substringAfterLast('/').substringAfterLast('\\')), color = colors.labelPrimary, style = DsType.std14Strong)
                    // Backslashes become slashes first, so "src\\app\\Main.kt" shows "src/app/". A
                    // bare file name gives "", and the folder is then left out.
                    val folder = tab.path.replace('\\', '/').substringBeforeLast('/', "")
                        .takeIf { it.isNotEmpty() }?.let { technicalDisplay("$it/") }
                    val size = tab.stat?.bytes?.let(::formatBytes)
                    // With neither folder nor size known this is "", and the detail line is
                    // skipped.
                    val detail = listOfNotNull(folder, size).joinToString(" · ")
                    if (detail.isNotEmpty()) {
                        SelectionContainer { Text(detail, color = colors.labelTertiary, style = DsType.micro10) }
                    }
                }
                if (canOpenOnHost == true) {
                    DsIconButton(
                        icon = FeatherIcons.externalLink,
                        contentDescription = stringResource(R.string.panel_open_host),
                        onClick = {
                            scope.launch { openOnHost(store, key, tab, openFailed) }
                        },
                    )
                }
                // Clearing stat fires the reload effect. Clearing text and bytes keeps stale
                // content from showing meanwhile. The button is disabled while busy so a running
                // load is not restarted.
                DsIconButton(
                    icon = FeatherIcons.refreshCw,
                    contentDescription = stringResource(R.string.common_retry),
                    enabled = !tab.busy,
                    onClick = {
                        tab.stat = null
                        tab.text = null
                        tab.bytes = null
                    },
                )
                DsIconButton(Icons.Filled.Close, stringResource(R.string.common_close), onClick = onClose)
            }
        }
        if (tab.busy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = colors.accent, trackColor = colors.borderL1)
        tab.error?.let { Text(it, color = colors.error, style = DsType.small13) }
        val bytes = tab.bytes
        val text = tab.text
        when {
            // Checked before the image branch because "pdf" is also in the previewable set.
            extension == "pdf" && bytes != null -> PdfPreview(
                bytes = bytes,
                modifier = Modifier.weight(1f),
            )
            previewable && bytes != null -> {
                // Keyed on bytes so a reload starts again from no bitmap rather than showing the
                // old image.
                val bitmap = remember(bytes) { mutableStateOf<ImageBitmap?>(null) }
                LaunchedEffect(bytes) {
                    // Decoding runs off the main thread. A null result means the bytes are not a
                    // decodable image.
                    bitmap.value = withContext(Dispatchers.Default) {
                        tab.bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
                    }
                    // Uses context.getString because this runs inside an effect, not in
                    // composition.
                    if (bitmap.value == null) tab.error = context.getString(R.string.panel_failed)
                }
                bitmap.value?.let {
                    Image(
                        bitmap = it,
                        contentDescription = tab.path,
                        modifier = Modifier.fillMaxWidth().weight(1f),
                    )
                }
            }
            // Markup renders in a locked-down WebView; the virtual base URL lets
            // relative references resolve through the WebView client.
            extension in setOf("html", "htm", "svg") && text != null -> {
                val documentUrl = Uri.Builder()
                    .scheme("https")
                    .authority("preview.invalid")
                    .path("/workspace/" + tab.path.replace('\\', '/').removePrefix("/"))
                    .build()
                // The factory builds the WebView once. Update re-runs loadDataWithBaseURL on each
                // recomposition so new text appears. onRelease destroys the view when it leaves
                // composition.
                AndroidView(
                    factory = {
                        WebView(it).apply {
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                            // No scripts, no file or content URIs and no network loads; the base
                            // URL only gives relative references something to resolve against.
                            settings.javaScriptEnabled = false
                            settings.allowFileAccess = false
                            settings.allowContentAccess = false
                            settings.blockNetworkLoads = true
                            webViewClient = DocumentPreviewWebClient(documentUrl, store, key, tab)
                        }
                    },
                    update = {
                        it.loadDataWithBaseURL(
                            documentUrl.toString(),
                            tab.text.orEmpty(),
                            if (extension == "svg") "image/svg+xml" else "text/html",
                            "utf-8",
                            null,
                        )
                    },
                    onRelease = { it.destroy() },
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                )
            }
            // Any other file that loaded as text. The viewer is chosen by extension only.
            text != null -> {
                val markdown = extension in setOf("md", "markdown")
                val baseModifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clip(DsShapes.block)
                    .background(if (markdown) Color.Transparent else colors.bgLayer1)
                val viewerModifier = if (markdown) {
                    baseModifier
                } else {
                    // Plain text is shown as a bordered code block.
                    baseModifier.border(1.dp, colors.borderL2, DsShapes.block)
                }
                Box(viewerModifier, contentAlignment = Alignment.TopStart) {
                    // Code scrolls both ways; markdown wraps and only scrolls vertically.
                    val contentScroll = if (markdown) Modifier else Modifier.horizontalScroll(rememberScrollState())
                    // The vertical scroll state lives on the tab, so its position outlives this
                    // composable. The horizontal one is remembered here and resets.
                    SelectionContainer(Modifier.fillMaxSize().verticalScroll(tab.scroll).then(contentScroll).padding(DsSpacing.medium)) {
                        if (markdown) DocumentMarkdown(tab.text ?: "") else Text(
                            text = tab.text ?: "",
                            color = colors.labelPrimary,
                            style = DsType.caption11.copy(fontSize = 12.sp, lineHeight = 18.sp, fontFamily = DsType.codeFont),
                        )
                    }
                }
            }
        }
        // Shown only after text has loaded and until eof is set. It is disabled while busy so the
        // same page is not requested twice.
        if (!tab.eof && tab.text != null) {
            // Loads the next page of the file.
            DsButton(
                text = stringResource(R.string.panel_more),
                onClick = { documentPreviewLoad(tab, scope, store, key, context, onDirectory, previewable, true) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !tab.busy,
                variant = DsButtonVariant.Outline,
                size = DsButtonSize.Small,
            )
        }
    }
}
