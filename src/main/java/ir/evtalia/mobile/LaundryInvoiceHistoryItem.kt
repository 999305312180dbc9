/*
 * Draws one history row as a clickable full-width white card with rounded corners and a light
 * border. The click handler is an InvoiceHistorySelect built from this row and the selection state
 * shared between rows. The card body is drawn from the row's history object.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.LaundryInvoiceHistoryItem(
    row: InvoiceHistoryRow,
    selectedState: MutableState<InvoiceHistoryRow?>
) {
    val h = row.history
    Surface(
        onClick = InvoiceHistorySelect(row, selectedState),
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFE2E8F0))
    ) {
        InvoiceHistoryRowContent(h)
    }
}
