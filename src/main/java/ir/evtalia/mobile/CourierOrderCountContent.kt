/*
 * Draws a 48dp-high cell that shows a single-line label above a count, both bold and centered. The
 * active flag turns both texts white. When the cell is not active, the label uses OrdersNavy and
 * the count uses OrdersOrange. Because the class is a composable function object, an instance can
 * be passed into any @Composable () -> Unit slot.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CourierOrderCountContent(
    private val active: Boolean,
    private val label: String,
    private val countText: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The height is fixed, so every cell built by this class lines up at 48dp whatever its
        // text. The 3dp horizontal padding keeps neighbouring cells apart.
        Box(
            modifier = Modifier
                .height(48.dp)
                .padding(horizontal = 3.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // maxLines = 1 stops a long label from wrapping onto a second line inside the
                // fixed height. The count text has no such limit.
                Text(
                    text = label,
                    color = if (active) Color.White else OrdersNavy,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 14.sp,
                    maxLines = 1
                )
                Text(
                    text = countText,
                    color = if (active) Color.White else OrdersOrange,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
