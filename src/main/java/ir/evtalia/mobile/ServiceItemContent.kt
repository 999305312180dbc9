/*
 * Draws the list row for the LaundryService at one index of items as a card with its name and
 * group, a plus button, the current count, a minus button and a delete button. The count is read
 * from quantities by service id. The quantity buttons never change the count themselves: they call
 * onQuantityChange with the id and the new count, so the row shows a new value only once the
 * caller passes in a new map. Delete likewise only writes the service into pendingDelete, which
 * the caller reads.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One card in the order list: service name, quantity controls and a delete button.
class ServiceItemContent(
    private val items: List<Any?>,
    private val quantities: Map<Int, Int>,
    private val onQuantityChange: (Int, Int) -> Unit,
    private val pendingDelete: MutableState<LaundryService?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the element at this index is of any other type,
        // and an index outside items throws as well.
        val service = items[index] as LaundryService
        // A service missing from quantities shows 0; with quantities {7=2}, id 7 shows 2 and id 8
        // shows 0.
        val quantity = quantities[service.id] ?: 0
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
            border = BorderStroke(1.dp, ReviewNavy),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 62.dp)
                    .padding(horizontal = 9.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // A blank group, empty or only whitespace, is replaced by a fixed fallback label,
                // so the text never ends in a bare dash.
                Text(
                    text = "${service.name} - ${
                        service.group.ifBlank { "سایر خدمات" }
                    }",
                    modifier = Modifier.weight(1f),
                    color = ReviewNavy,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                // Keyed on quantity, so the lambda is rebuilt with the current count; at 2 it
                // sends (id, 3). Without that key, a stale count captured earlier would be sent.
                FilledTonalButton(
                    onClick = remember(onQuantityChange, service, quantity) {
                        { onQuantityChange(service.id, quantity + 1) }
                    },
                    modifier = Modifier.size(35.dp),
                    shape = RoundedCornerShape(9.dp),
                    contentPadding = PaddingValues(0.dp),
                ) {
                    Text("+", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
                Text(
                    text = quantity.toString(),
                    modifier = Modifier.width(24.dp),
                    color = ReviewNavy,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                // At quantity 2 this sends (id, 1). It is disabled at 1 or below, including the 0
                // shown for a missing id, so this button never asks for a count under 1; removal
                // goes through the delete button instead.
                OutlinedButton(
                    onClick = remember(onQuantityChange, service, quantity) {
                        { onQuantityChange(service.id, quantity - 1) }
                    },
                    modifier = Modifier.size(35.dp),
                    enabled = quantity > 1,
                    shape = RoundedCornerShape(9.dp),
                    contentPadding = PaddingValues(0.dp),
                ) {
                    Text("−", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
                // Only records the service as pending in the shared state; the actual removal
                // happens wherever pendingDelete is read.
                TextButton(
                    onClick = remember(service) {
                        { pendingDelete.value = service }
                    },
                    modifier = Modifier.size(40.dp),
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = BrandRed,
                    ),
                    contentPadding = PaddingValues(0.dp),
                ) {
                    Text(
                        text = "🗑",
                        fontSize = 16.sp,
                        lineHeight = 16.sp,
                    )
                }
            }
        }
    }
}
