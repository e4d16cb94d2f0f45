/*
 * Shows an attachment image inline and opens it full screen on tap. The inline box fills the
 * width, caps its height and shows one of three things for the state from rememberAttachmentImage:
 * a placeholder while loading, a caption on failure, or the bitmap when ready. Tapping the bitmap
 * sets a flag, and while that flag is set and the state is Ready, ImageViewer shows the same
 * ImageBitmap in a dialog. The viewer keeps zoom and offset in remembered state, updates them from
 * pinch and pan gestures with clamping, and applies them through graphicsLayer.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.ui.media.AttachmentImageState
import com.cynoren.dshmobile.ui.media.aspectRatioOf
import com.cynoren.dshmobile.ui.media.rememberAttachmentCache
import com.cynoren.dshmobile.ui.media.rememberAttachmentImage
import com.cynoren.dshmobile.ui.rememberSessionStore
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import kotlin.ranges.coerceIn

/**
 * Renders an inline attachment image: the parent layout constrains the width, the height is capped at
 * [maxHeightDp]. Tapping opens a zoom/pan viewer.
 */
@Composable
fun AttachmentImage(
    attachmentId: String,
    wantedWidth: Int,
    wantedHeight: Int,
    modifier: Modifier = Modifier,
    maxHeightDp: Int = 240,
    description: String? = null,
) {
    val colors = DsTheme.colors
    val store = rememberSessionStore()
    val cache = rememberAttachmentCache()
    val density = LocalDensity.current
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // The loader gets the screen width in whole pixels, and this is recomputed only when
    // screenWidthDp changes; for example 360dp at density 2.75 gives 990px.
    val viewportPx = remember(screenWidthDp) { with(density) { screenWidthDp.dp.roundToPx() } }

    val imageState by rememberAttachmentImage(
        attachmentId = attachmentId,
        wantedWidth = wantedWidth,
        wantedHeight = wantedHeight,
        viewportPx = viewportPx,
        store = store,
        cache = cache,
    )
    // Keyed on attachmentId, so a different attachment in this slot starts with the viewer closed.
    var showViewer by remember(attachmentId) { mutableStateOf(false) }
    // The ratio of the requested size is used only by the loading placeholder, so that it reserves
    // roughly the space the image will take.
    val ratio = remember(wantedWidth, wantedHeight) { aspectRatioOf(wantedWidth, wantedHeight) }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(max = maxHeightDp.dp)
            .clip(DsShapes.block)
            .background(colors.bgModulePlatform),
        contentAlignment = Alignment.Center,
    ) {
        // Binding the state to s lets the Ready branch read s.image through a smart cast.
        when (val s = imageState) {
            AttachmentImageState.Loading -> {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(ratio)
                        .skeleton(colors.bgModulePlatform, colors.hover),
                )
            }
            AttachmentImageState.Failed -> {
                Text(
                    text = stringResource(R.string.chat_image_failed),
                    style = DsType.caption11,
                    color = colors.labelTertiary,
                    modifier = Modifier.padding(16.dp),
                )
            }
            is AttachmentImageState.Ready -> {
                // Without a caller description, the image is labelled with the generic open-image
                // string, which also names the tap action for accessibility.
                val desc = description ?: stringResource(R.string.chat_image_open)
                Image(
                    bitmap = s.image,
                    contentDescription = desc,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { showViewer = true },
                )
            }
        }
    }
    // The viewer is checked outside the Box and needs both conditions. If the state leaves Ready
    // while showViewer is true, the dialog disappears but the flag stays set, so the dialog
    // returns once the image is Ready again.
    val ready = imageState as? AttachmentImageState.Ready
    if (showViewer && ready != null) {
        ImageViewer(image = ready.image, description = description) { showViewer = false }
    }
}

/** Full-screen zoom (pinch/pan). Shares ImageBitmap with the inline view — no second fetch. */
@Composable
private fun ImageViewer(image: ImageBitmap, description: String?, onClose: () -> Unit) {
    // Zoom and offset are keyed on the bitmap, so a new image always opens at scale 1 with no
    // offset.
    val scale = remember(image) { mutableFloatStateOf(1f) }
    val offset = remember(image) { mutableStateOf(Offset.Zero) }
    val colors = DsTheme.colors
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(colors.bgBase)
                .safeDrawingPadding(),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null description becomes an empty caption, but the weight still reserves the
                // row space so the close button stays at the end.
                Text(
                    text = description.orEmpty(),
                    style = DsType.caption11,
                    color = colors.labelTertiary,
                    modifier = Modifier
                        .weight(1f)
                        .padding(8.dp),
                )
                DsIconButton(Icons.Filled.Close, stringResource(R.string.common_close), onClose)
            }
            BoxWithConstraints(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clip(DsShapes.block),
                contentAlignment = Alignment.Center,
            ) {
                // Bounds are measured in pixels so they match gesture pan values. They are also
                // keys of pointerInput, so the gesture handler restarts with fresh limits when the
                // area is resized.
                val boundsW = with(LocalDensity.current) { maxWidth.toPx() }
                val boundsH = with(LocalDensity.current) { maxHeight.toPx() }
                Image(
                    bitmap = image,
                    contentDescription = description,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(image, boundsW, boundsH) {
                            detectTransformGestures { _, pan, zoom, _ ->
                                scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 6f)
                                // graphicsLayer scales about the center, so each side overflows
                                // the bounds by size times (scale − 1) / 2. For a width of 1000px
                                // at scale 3, maxX is 1000 and horizontal pan is limited to
                                // ±1000px.
                                val maxX = boundsW * (scale.floatValue - 1f) / 2f
                                val maxY = boundsH * (scale.floatValue - 1f) / 2f
                                // At scale 1 there is no overflow, so the offset snaps back to
                                // zero. Zooming fully out therefore recenters the image instead of
                                // leaving it shifted.
                                offset.value = if (scale.floatValue == 1f) {
                                    Offset.Zero
                                } else {
                                    Offset(
                                        x = (offset.value.x + pan.x).coerceIn(-maxX, maxX),
                                        y = (offset.value.y + pan.y).coerceIn(-maxY, maxY),
                                    )
                                }
                            }
                        }
                        .graphicsLayer {
                            // Scale and translation are applied in the draw layer, so gestures
                            // redraw the image without re-measuring it. The layer's default center
                            // origin matches the symmetric clamp above.
                            scaleX = scale.floatValue
                            scaleY = scale.floatValue
                            translationX = offset.value.x
                            translationY = offset.value.y
                        },
                )
            }
        }
    }
}
