package app.beacon.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beacon.ui.theme.Beacon
import app.beacon.ui.theme.Space

/** Authentication screens in the brand language: an animated beam
 *  descending into an origin dot, with signal rings emanating from it. */

/** Brand illustration: signal rings pulsing out of an origin dot at [root],
 *  with a beam fading down into it. Rings stay still when reduced motion is on. */
@Composable
fun BeaconCover(
    color: Color,
    modifier: Modifier,
    root: Dp,
    radius: Dp,
    beam: Dp,
    dot: Dp = 7.dp,
) {
    val reduced = rememberReducedMotion()
    val transition = rememberInfiniteTransition(label = "rings")
    // One 3600 ms cycle shared by three rings starts a new ring every 1200 ms.
    val t by transition.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(3600, easing = LinearEasing)),
        label = "t",
    )
    // Offscreen compositing keeps the DstIn mask below inside this layer, so it cuts only the beam
    // drawn here and not what lies behind the canvas.
    Canvas(
        modifier.graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen),
    ) {
        val cx = size.width / 2f
        val py = root.toPx()
        // Thirds offset the phases evenly: at t = 0.5 they are 0.5, 0.833 and 0.167. Radius grows
        // from 0.2 to 1.0 of radius as alpha falls from 0.9 to 0, so the wrap back to 0 is
        // invisible. With reduced motion, all three overlap at full radius with alpha 0.25.
        repeat(3) { index ->
            val phase = if (reduced) 1f else (t + index / 3f) % 1f
            drawCircle(
                color = color,
                radius = radius.toPx() * (0.2f + 0.8f * phase),
                center = Offset(cx, py),
                alpha = if (reduced) 0.25f else (1f - phase) * 0.9f,
                style = Stroke(2.dp.toPx()),
            )
        }
        // The beam: vertical fade + cylindrical falloff.
        val half = beam.toPx() / 2f
        // The beam spans from the top of the canvas down to the dot's center.
        val rect = Rect(cx - half, 0f, cx + half, py)
        drawRect(
            brush = Brush.verticalGradient(
                colorStops = arrayOf(
                    0f to Color.Transparent,
                    0.55f to color.copy(alpha = 0.4f),
                    1f to color,
                ),
                startY = 0f,
                endY = py,
            ),
            topLeft = rect.topLeft,
            size = rect.size,
        )
        // DstIn keeps what is already drawn only where this mask is opaque: full strength across
        // the middle 0.42–0.58 of the width, fading to nothing at both edges. Ring pixels inside
        // the rectangle are faded with it.
        drawRect(
            brush = Brush.horizontalGradient(
                colorStops = arrayOf(
                    0f to Color.Transparent,
                    0.42f to Color.Black,
                    0.58f to Color.Black,
                    1f to Color.Transparent,
                ),
                startX = rect.left,
                endX = rect.right,
            ),
            topLeft = rect.topLeft,
            size = rect.size,
            blendMode = BlendMode.DstIn,
        )
        // Drawn after the mask so the origin dot is never faded.
        drawCircle(color = color, radius = dot.toPx(), center = Offset(cx, py))
    }
}

@Composable
private fun SsoButton(letter: String, label: String, onClick: () -> Unit) {
    val colors = Beacon.colors
    Row(
        Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(CircleShape)
            .background(colors.surfaceContainer)
            .border(1.dp, colors.outline, CircleShape)
            .clickable(onClick = onClick)
            .padding(start = Space.s2, end = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(colors.mapRoad),
            contentAlignment = Alignment.Center,
        ) { Text(letter, color = colors.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
        Text(label, color = colors.ink, style = MaterialTheme.typography.titleMedium)
    }
}
