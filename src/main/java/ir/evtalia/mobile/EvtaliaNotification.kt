/*
 * Shows a notification banner that slides in from the top, runs a progress bar down over the
 * message's duration and then calls onDismiss. The caller owns the message. A non-null message
 * starts a timer keyed by its id. The banner hides only once message becomes null, and onDismiss
 * itself changes nothing here. Local state keeps the last shown message so the exit animation
 * still has content to draw. Layout is forced right-to-left, and the colors follow the message
 * type.
 */
package ir.evtalia.mobile

import android.os.SystemClock
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

@Composable
fun EvtaliaNotification(
    message: EvtaliaNotificationMessage?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Holds the last non-null message, so the text and colors stay in place while the exit
    // animation plays after message has become null.
    var displayed by remember { mutableStateOf<EvtaliaNotificationMessage?>(null) }
    var progress by remember { mutableStateOf(1f) }
    // Lets the running timer call the newest onDismiss without restarting the effect when the
    // caller passes a new lambda.
    val currentOnDismiss by rememberUpdatedState(onDismiss)

    // Counts the progress bar down over the message's duration, then dismisses it.
    LaunchedEffect(message?.id) {
        // A change of id cancels the previous coroutine, so a message that is replaced or cleared
        // early never reaches onDismiss. A null message starts nothing.
        if (message != null) {
            displayed = message
            progress = 1f
            // The floor of 1 ms prevents division by zero or by a negative value. A message with a
            // duration of 0 is dismissed on the first pass.
            val duration = message.durationMillis.coerceAtLeast(1L)
            // elapsedRealtime is monotonic, so changes to the wall clock do not shorten or stretch
            // the countdown.
            val startedAt = SystemClock.elapsedRealtime()
            while (true) {
                val elapsed = SystemClock.elapsedRealtime() - startedAt
                // With a duration of 4000 and 1000 ms elapsed, progress is 1 - 0.25 = 0.75. An
                // overshoot past the duration clamps to 0.
                progress = (1f - (elapsed.toFloat() / duration)).coerceIn(0f, 1f)
                // Progress is assigned before this check, so the bar reaches 0 before dismissal.
                if (elapsed >= duration) break
                // The 32 ms step gives roughly 30 updates per second.
                delay(32)
            }
            currentOnDismiss()
        }
    }

    AnimatedVisibility(
        visible = message != null,
        modifier = modifier,
        enter = fadeIn() + slideInVertically { height -> -height / 2 },
        exit = fadeOut() + slideOutVertically { height -> -height / 2 },
    ) {
        // displayed takes priority because message is null during exit. message covers the first
        // frame, before the effect has assigned displayed. If both are null, nothing is drawn.
        val current = displayed ?: message ?: return@AnimatedVisibility
        val color = when (current.type) {
            EvtaliaNotificationType.Success -> Color(0xFF207A3B)
            EvtaliaNotificationType.Info -> Color(0xFF123F6C)
            EvtaliaNotificationType.Warning -> Color(0xFFB45309)
            EvtaliaNotificationType.Error -> Color(0xFFB42318)
        }
        val symbol = when (current.type) {
            EvtaliaNotificationType.Success -> "✓"
            EvtaliaNotificationType.Info -> "ⓘ"
            EvtaliaNotificationType.Warning -> "⚠"
            EvtaliaNotificationType.Error -> "!"
        }

        // In right-to-left layout the symbol sits at the right edge, with the text to its left.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = Color.White,
                border = BorderStroke(1.dp, color.copy(alpha = 0.4f)),
                shadowElevation = 4.dp,
            ) {
                Column {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Text(
                            text = symbol,
                            color = color,
                            fontSize = 23.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // The weight makes the text take the row's remaining width and wrap, so it
                        // cannot push the symbol out.
                        Text(
                            text = current.text,
                            modifier = Modifier.weight(1f),
                            color = color,
                            fontSize = 13.sp,
                            lineHeight = 20.sp,
                        )
                    }
                    // The faint track spans the full width. The inner box fills the progress
                    // fraction of it from the start edge, which is the right side here.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(3.dp)
                            .background(color.copy(alpha = 0.15f)),
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(progress)
                                .fillMaxHeight()
                                .background(color),
                        )
                    }
                }
            }
        }
    }
}

enum class EvtaliaNotificationType { Success, Info, Warning, Error }

/** One message for the banner; each has its own id, so the same text shown again restarts the timer. */
data class EvtaliaNotificationMessage(
    val text: String,
    val type: EvtaliaNotificationType = EvtaliaNotificationType.Success,
    val durationMillis: Long = 4000L,
    val id: Long = nextNotificationId.incrementAndGet(),
)

private val nextNotificationId = AtomicLong()
