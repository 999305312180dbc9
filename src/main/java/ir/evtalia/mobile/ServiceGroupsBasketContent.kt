/*
 * Draws a basket summary bar: a text column whose title and subtitle switch on selection mode,
 * plus an order-review button shown only in that mode. Both pieces of state come from the caller.
 * The subtitle's layout callback writes its centre into basketPosition, and its drawing reads
 * basketPulse to scale it. Whoever owns these can read the anchor point and animate the pulse from
 * outside.
 */
package ir.evtalia.mobile

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every value is fixed at construction, so new counts or a change of mode need a new instance
 * before the next composition.
 */
internal class ServiceGroupsBasketContent(
    private val isSelectionMode: Boolean,
    private val totalQuantity: Int,
    private val onReviewOrder: () -> Unit,
    private val selectedTypes: Int,
    private val basketPosition: MutableState<Offset>,
    private val basketPulse: Animatable<Float, AnimationVector1D>
) {
    /**
     * Has to be called from a composable scope, since it emits Compose UI directly.
     */
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Weight 1f gives the text column all width the button leaves, so long labels are cut
            // to one line rather than pushing the button off.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = if (isSelectionMode) "ثبت سفارش مشتری" else "خدمات خشکشویی",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                // In selection mode the subtitle shows both counts, for example five garments
                // across two types.
                Text(
                    text = if (isSelectionMode) "🧺 $totalQuantity لباس · $selectedTypes نوع"
                    else "فهرست گروه\u200cها و خدمات",
                    // Records the centre of this text in root coordinates as the basket anchor.
                    modifier = Modifier.onGloballyPositioned(
                        remember {
                            { coordinates: LayoutCoordinates ->
                                basketPosition.value = coordinates.positionInRoot() +
                                    Offset(coordinates.size.width / 2f, coordinates.size.height / 2f)
                            }
                        }
                    ).graphicsLayer {
                        // Reading the animated value inside the layer block means pulse frames
                        // redraw only this layer, not layout. Scaling uses the default centre
                        // origin, so a value of 1.2 grows the text 20% about the recorded anchor.
                        scaleX = basketPulse.value
                        scaleY = basketPulse.value
                    },
                    color = Color(0xFFFFD5A0),
                    fontSize = 11.sp,
                    maxLines = 1
                )
            }
            // The button is enabled only when totalQuantity is above zero, so a total of 0 means
            // taps never reach onReviewOrder.
            if (isSelectionMode) Button(
                onClick = onReviewOrder,
                modifier = Modifier.height(38.dp),
                enabled = totalQuantity > 0,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Orange,
                    contentColor = Color.White,
                    disabledContainerColor = Orange,
                    disabledContentColor = Color.White
                ),
                border = BorderStroke(1.dp, Color.White),
                contentPadding = PaddingValues(horizontal = 9.dp),
                content = {
                    Text(text = "بررسی سفارش")
                }
            )
        }
    }

}
