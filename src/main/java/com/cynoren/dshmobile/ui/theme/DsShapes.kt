/*
 * Gives each UI part a named corner shape with its radius in dp. pillFull and buttonCapsule use
 * CircleShape, which rounds the corners fully into a capsule.
 */
package com.cynoren.dshmobile.ui.theme

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** DSH corner shapes by the part that wears them. */
object DsShapes {
    val block = RoundedCornerShape(12.dp)
    val approvalCard = RoundedCornerShape(16.dp)
    val composer = RoundedCornerShape(20.dp)
    val menu = RoundedCornerShape(10.dp)
    val row = RoundedCornerShape(8.dp)
    val cube = RoundedCornerShape(8.dp)
    val buttonSmall = RoundedCornerShape(8.dp)
    val chip = RoundedCornerShape(6.dp)
    /**
     * pill keeps an 8 dp radius. The fully rounded form is pillFull.
     */
    val pill = RoundedCornerShape(8.dp)
    val pillFull = CircleShape
    val buttonCapsule = CircleShape
}
