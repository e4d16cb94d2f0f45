/*
 * Builds a fixed set of outline icons as ImageVector values. Each lazy property passes a
 * PathBuilder lambda to icon, which wraps it in one stroked path on a 24 by 24 viewport. The
 * circle and page helpers supply shapes that several icons reuse. All strokes of an icon live in
 * that single path, and each moveTo starts a new stroke within it. An icon is built on first
 * access and then reused, and the black stroke is only a base colour for the tint.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Thin line icons on a 24-unit grid, drawn with 2-unit round strokes and no fill, so they read
 * like the outlined icons around them. `Icon(tint = ...)` colours them. Each is built on first use.
 */
object FeatherIcons {
    val archive by lazy {
        icon("archive") {
            moveTo(3f, 4f); horizontalLineTo(21f); verticalLineTo(8f); horizontalLineTo(3f); close()
            // Left unclosed: a close() here would add a segment from (19,8) back to (5,8) over the
            // lid's lower edge.
            moveTo(5f, 8f); verticalLineTo(20f); horizontalLineTo(19f); verticalLineTo(8f)
            moveTo(10f, 12f); horizontalLineTo(14f)
        }
    }
    val atSign by lazy {
        icon("atSign") {
            circle(12f, 12f, 4f)
            // x = 16 is the circle's right edge (12 + 4), so the stem touches the inner ring
            // instead of crossing it.
            moveTo(16f, 8f); verticalLineTo(13f)
            // A 2.5-radius half turn from (16,13) to (21,13), then up to y = 12 and a large
            // 9-radius arc that ends at (17.5,19.1), leaving the outer ring open.
            arcToRelative(2.5f, 2.5f, 0f, false, false, 5f, 0f)
            verticalLineTo(12f)
            arcTo(9f, 9f, 0f, true, false, 17.5f, 19.1f)
        }
    }
    val checkSquare by lazy {
        icon("checkSquare") {
            moveTo(4f, 4f); horizontalLineTo(20f); verticalLineTo(20f); horizontalLineTo(4f); close()
            moveTo(8f, 12f); lineTo(11f, 15f); lineTo(16f, 9f)
        }
    }
    val chevronRight by lazy {
        // An open polyline with no close(), so the chevron stays a V rather than becoming a
        // triangle.
        icon("chevronRight") { moveTo(9f, 6f); lineTo(15f, 12f); lineTo(9f, 18f) }
    }
    val cornerLeftUp by lazy {
        icon("cornerLeftUp") {
            moveTo(20f, 19f); horizontalLineTo(10f); verticalLineTo(5f)
            moveTo(6f, 9f); lineTo(10f, 5f); lineTo(14f, 9f)
        }
    }
    val edit3 by lazy {
        icon("edit3") {
            moveTo(15.5f, 4.5f); lineTo(19.5f, 8.5f); lineTo(9f, 19f); horizontalLineTo(5f); verticalLineTo(15f); close()
            moveTo(13f, 20f); horizontalLineTo(20f)
        }
    }
    val externalLink by lazy {
        icon("externalLink") {
            moveTo(18f, 13f); verticalLineTo(19f); horizontalLineTo(5f); verticalLineTo(6f); horizontalLineTo(11f)
            moveTo(15f, 4f); horizontalLineTo(20f); verticalLineTo(9f)
            moveTo(10f, 14f); lineTo(20f, 4f)
        }
    }
    val eye by lazy {
        icon("eye") {
            // Two quadratic curves with control points (12,2.5) and (12,21.5) form the almond
            // outline, and close() joins it back at (2,12).
            moveTo(2f, 12f); quadTo(12f, 2.5f, 22f, 12f); quadTo(12f, 21.5f, 2f, 12f); close()
            circle(12f, 12f, 3f)
        }
    }
    val fileSearch by lazy {
        icon("fileSearch") {
            page()
            circle(11f, 14f, 2.5f)
            moveTo(13f, 16f); lineTo(15.5f, 18.5f)
        }
    }
    val fileText by lazy {
        icon("fileText") {
            page()
            moveTo(9f, 13f); horizontalLineTo(15f)
            moveTo(9f, 17f); horizontalLineTo(15f)
            moveTo(9f, 9f); horizontalLineTo(11f)
        }
    }
    val folder by lazy {
        icon("folder") {
            moveTo(3f, 6f); horizontalLineTo(9f); lineTo(11f, 8f); horizontalLineTo(21f); verticalLineTo(19f); horizontalLineTo(3f); close()
        }
    }
    val gitBranch by lazy {
        icon("gitBranch") {
            // The trunk stops at 15.5, the top of the lower circle (18 − 2.5), so the line meets
            // the circle instead of running through it.
            moveTo(6f, 4f); verticalLineTo(15.5f)
            circle(6f, 18f, 2.5f)
            circle(18f, 6f, 2.5f)
            // The curve ends at (7.8,16.3), about 2.5 units from (6,18), which is on the lower
            // circle's edge, so the branch joins that circle.
            moveTo(18f, 8.5f); curveTo(18f, 13f, 12f, 14f, 7.8f, 16.3f)
        }
    }
    val image by lazy {
        icon("image") {
            moveTo(3f, 4f); horizontalLineTo(21f); verticalLineTo(20f); horizontalLineTo(3f); close()
            circle(8.5f, 9.5f, 1.5f)
            moveTo(21f, 15f); lineTo(16f, 10f); lineTo(6f, 20f)
        }
    }
    val info by lazy {
        icon("info") {
            circle(12f, 12f, 9f)
            moveTo(12f, 16f); verticalLineTo(12f)
            // A 0.01-unit segment: with round caps it renders as a round dot of the stroke's
            // width, which forms the point of the i.
            moveTo(12f, 8f); verticalLineTo(8.01f)
        }
    }
    val layers by lazy {
        icon("layers") {
            moveTo(12f, 3f); lineTo(21f, 8f); lineTo(12f, 13f); lineTo(3f, 8f); close()
            moveTo(3f, 12f); lineTo(12f, 17f); lineTo(21f, 12f)
            moveTo(3f, 16f); lineTo(12f, 21f); lineTo(21f, 16f)
        }
    }
    val list by lazy {
        icon("list") {
            // Each of the three rows adds a line from x = 9 to 20 and a dot at x = 4, all in the
            // same path.
            for (y in listOf(6f, 12f, 18f)) {
                moveTo(9f, y); horizontalLineTo(20f)
                moveTo(4f, y); horizontalLineTo(4.01f)
            }
        }
    }
    val menu by lazy {
        icon("menu") {
            for (y in listOf(6f, 12f, 18f)) { moveTo(4f, y); horizontalLineTo(20f) }
        }
    }
    val pause by lazy {
        icon("pause") {
            // Fill is null, so the two bars are outlined rectangles, not solid blocks.
            moveTo(6f, 4f); horizontalLineTo(10f); verticalLineTo(20f); horizontalLineTo(6f); close()
            moveTo(14f, 4f); horizontalLineTo(18f); verticalLineTo(20f); horizontalLineTo(14f); close()
        }
    }
    val refreshCw by lazy {
        icon("refreshCw") {
            moveTo(19.6f, 14.5f)
            // A large 8-radius arc with the sweep flag set, from (19.6,14.5) round to (18,6.7);
            // the arrowhead drawn next sits in the gap between those ends.
            arcTo(8f, 8f, 0f, true, true, 18f, 6.7f)
            moveTo(18.5f, 3f); verticalLineTo(7.5f); horizontalLineTo(14f)
        }
    }

    /**
     * Every icon shares these stroke settings, so changing the width, cap or join here restyles
     * the whole set; one viewport unit draws as 1dp at the default 24dp size.
     */
    private fun icon(name: String, draw: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(
            name = "Feather.$name",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).path(
            fill = null,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
            pathBuilder = draw,
        ).build()

    /** A closed circle of radius [r] around ([cx], [cy]), as two half arcs. */
    private fun PathBuilder.circle(cx: Float, cy: Float, r: Float) {
        // Starts at the circle's leftmost point; for example circle(12,12,3) moves to (9,12).
        moveTo(cx - r, cy)
        // Under SVG arc rules a single arc whose start and end coincide draws nothing, so the
        // circle is split into two half arcs, across to the right edge and then back.
        arcToRelative(r, r, 0f, true, false, 2 * r, 0f)
        arcToRelative(r, r, 0f, true, false, -2 * r, 0f)
        // Closing makes the seam a joined corner rather than two overlapping round caps.
        close()
    }

    /** A page with its top-right corner folded over. */
    private fun PathBuilder.page() {
        // The outline runs from the fold point (14,3) left, down, right and up to (18,7), and
        // close() draws the diagonal back to (14,3) that forms the folded edge.
        moveTo(14f, 3f); horizontalLineTo(6f); verticalLineTo(21f); horizontalLineTo(18f); verticalLineTo(7f); close()
        // Traces the inside of the fold, down from (14,3) and across to (18,7), meeting both ends
        // of that diagonal.
        moveTo(14f, 3f); verticalLineTo(7f); horizontalLineTo(18f)
    }
}
