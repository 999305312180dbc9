/*
 * Draws one ticket as a clickable rounded card, picking it from the list by index and giving the
 * card a click action built from that ticket and the shared opened state.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import ir.evtalia.mobile.connect.ConnectApi

// Row content for one ticket in the lazy ticket list
@Composable
internal fun LazyItemScope.TicketListItem(
    items: List<ConnectApi.Ticket>,
    index: Int,
    opened: MutableState<ConnectApi.Ticket?>,
) {
    // Index must lie within items, or this throws.
    val ticket = items[index]
    // Keyed on ticket, so the action is rebuilt only when a different ticket lands here.
    val onClick = remember(ticket) { ConnectTicketOpenAction(ticket, opened) }
    Card(
        onClick = onClick,
        shape = RoundedCornerShape(12.dp),
    ) {
        // Card body comes entirely from this ticket.
        ConnectTicketCardContent(ticket)
    }
}
