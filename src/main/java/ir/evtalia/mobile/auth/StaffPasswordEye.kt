/*
 * Draws a 24dp eye icon inside an IconButton that toggles password visibility. When `visible` is
 * false, a diagonal slash crosses the eye. The accessibility description switches with the same
 * flag. Every shape is placed as a fraction of the canvas size, so the drawing scales with the
 * canvas.
 */
package ir.evtalia.mobile.auth

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun StaffPasswordEye(
    visible: Boolean,
    onToggle: () -> Unit,
    enabled: Boolean,
) {
    val tint = MaterialTheme.colorScheme.onSurfaceVariant
    val description = if (visible) "پنهان کردن رمز" else "نمایش رمز"
    // Keyed on `visible` alone, because the description depends only on that flag.
    val descriptionModifier = remember(visible) {
        Modifier.semantics {
            contentDescription = description
        }
    }

    IconButton(
        onClick = onToggle,
        enabled = enabled,
        modifier = descriptionModifier,
    ) {
        // Keyed on `tint` and `visible`, so a theme change or a toggle gives a lambda that draws
        // the current color and slash state.
        val drawScope = remember<DrawScope.() -> Unit>(tint, visible) {
            {
                val width = size.width
                val height = size.height
                // At 24dp the strokes are 1.8dp for the outline, 1.68dp for the pupil ring and
                // 2.16dp for the slash.
                val strokeWidth = width * 0.075f
                val eye = Path().apply {
                    moveTo(width * 0.08f, height * 0.5f)
                    // The control point lies above the canvas at -0.12h, so the upper lid peaks at
                    // 0.25·0.5h + 0.5·(-0.12h) + 0.25·0.5h = 0.19h, which is 4.56dp at 24dp.
                    quadraticBezierTo(
                        width * 0.5f,
                        height * -0.12f,
                        width * 0.92f,
                        height * 0.5f,
                    )
                    // A mirrored control point at 1.12h brings the lower lid down to 0.81h and
                    // back to the start point.
                    quadraticBezierTo(
                        width * 0.5f,
                        height * 1.12f,
                        width * 0.08f,
                        height * 0.5f,
                    )
                    close()
                }
                drawPath(
                    path = eye,
                    color = tint,
                    style = Stroke(width = strokeWidth),
                )
                // The pupil radius is 0.14w, which is 3.36dp at 24dp, centered in the eye.
                drawCircle(
                    color = tint,
                    radius = width * 0.14f,
                    center = Offset(width * 0.5f, height * 0.5f),
                    style = Stroke(width = width * 0.07f),
                )
                // The slash runs from the top-left to the bottom-right, from 16% to 84% of each
                // axis.
                if (!visible) {
                    drawLine(
                        color = tint,
                        start = Offset(width * 0.16f, height * 0.16f),
                        end = Offset(width * 0.84f, height * 0.84f),
                        strokeWidth = width * 0.09f,
                    )
                }
            }
        }
        Canvas(modifier = Modifier.size(24.dp), onDraw = drawScope)
    }
}
