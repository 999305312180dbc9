/*
 * Renders one invoice as a single lazy-list entry: a card with order number, payment badge,
 * received-invoice line and line items, then a money summary and pickup/delivery buttons. All
 * values are read from the invoice and piece JSON objects through the cl helpers. The buttons
 * change nothing themselves; they write an action code and a list of pieces into statusActionState
 * for the caller to act on. While busyState is true, both buttons are disabled.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import org.json.JSONObject

/**
 * remaining and canPartial together gate delivery: unless partial delivery is allowed, every
 * remaining piece must be a candidate. For example, remaining 3 with 2 candidates and canPartial
 * false leaves the button disabled.
 */
internal fun LazyListScope.invoiceItems(
    inv: JSONObject,
    allPieces: List<JSONObject>,
    staffReadOnly: Boolean,
    staffDeliver: Boolean,
    canDeliver: Boolean,
    deliveryCandidates: List<JSONObject>,
    canPartial: Boolean,
    remaining: Int,
    busyState: MutableState<Boolean>,
    statusActionState: MutableState<Pair<Int, List<JSONObject>>?>,
) {
    // The card, summary and buttons are emitted as one item, so they scroll as one block.
    item {
        OutlinedCard(Modifier.fillMaxWidth()) {
            Column(Modifier.fillMaxWidth().padding(12.dp)) {
                // header: orderNumber + pay badge
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(inv.optString("orderNumber"),
                        fontSize = 18.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f))
                    // The badge pair gives a colour key and a label; the same colour fills the
                    // background at 13% alpha and colours the text at full strength.
                    val (pc, pl) = clInvoicePaymentBadge(inv.optInt("paymentStatus"))
                    Surface(color = clBadgeColor(pc).copy(alpha = 0.13f),
                        shape = MaterialTheme.shapes.small) {
                        Text(pl, color = clBadgeColor(pc), fontSize = 11.sp,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
                    }
                }
                // When salesInvoiceLabel returns null, no line is drawn here.
                salesInvoiceLabel(inv.optString("salesInvoiceNumber"))?.let { Text(it, fontSize = 12.sp) }

                // Line items: quantity × price, no unit label
                clObjects(inv.optJSONArray("items")).forEach { l ->
                    Text(
                        "${str(l,"productName")} × ${clFormatNumber(str(l,"quantity"))}   ${clMoney(str(l,"lineTotal"))}",
                        fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))

        // Summary: items total, extras total, discount, paid and remaining balance
        val mainSum    = clObjects(inv.optJSONArray("items"))
            .fold(BigDecimal.ZERO) { acc, l -> acc + clDec(str(l,"lineTotal")) }
        // Extras are collected from every piece in allPieces, not from the invoice's items. Each
        // extra adds price × quantity, and a blank quantity counts as 1: price 5000 with blank
        // quantity adds 5000, with quantity 3 it adds 15000.
        val extrasSum  = allPieces.flatMap { clObjects(it.optJSONArray("extras")) }
            .fold(BigDecimal.ZERO) { acc, e ->
                val qty = str(e,"quantity").ifBlank { "1" }
                acc + (clDec(str(e,"price")) * clDec(qty))
            }

        // The summary and balance row appear only when totalAmount exists and is not JSON null;
        // otherwise the item goes straight to the buttons.
        if (inv.has("totalAmount") && !inv.isNull("totalAmount")) {
            val discount = clDec(str(inv,"discountAmount"))
            val totalAmt = clDec(str(inv,"totalAmount"))
            ClFinancialSummary(
                mainSum,
                extrasSum,
                discount,
                totalAmt,
            )

            Spacer(Modifier.height(4.dp))
            Row(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top) {
                Text("پرداخت: ${clMoney(str(inv,"paid"))}", fontSize = 12.sp)
                // The balance is totalAmount minus paid, so a total of 120000 with 50000 paid
                // shows 70000.
                val due = clDec(str(inv,"totalAmount")) - clDec(str(inv,"paid"))
                Text("مانده: ${clInvoiceAmount(due)} ریال",
                    fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }

        // Actions: pickup → delivery.
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // Read-only staff never see pickup. The button sends action 1 with only the pieces
            // whose status is 0, and it is enabled only when at least one such piece exists.
            if (!staffReadOnly) {
                OutlinedButton(
                    onClick = {
                        statusActionState.value = 1 to allPieces.filter { it.optInt("status") == 0 }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !busyState.value && allPieces.any { it.optInt("status") == 0 },
                ) {
                    Text("جمع‌آوری", maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 12.sp)
                }
            }
            // Delivery is shown to non-read-only users or to read-only staff who have
            // staffDeliver. It sends action 2 with the full candidate list.
            if (!staffReadOnly || staffDeliver) {
                OutlinedButton(
                    onClick = {
                        statusActionState.value = 2 to deliveryCandidates
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !busyState.value && canDeliver && deliveryCandidates.isNotEmpty() &&
                        (canPartial || deliveryCandidates.size == remaining),
                ) {
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            "تحویل",
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // The counter appears only when more than one piece remains; for example,
                        // 2 candidates of 3 remaining shows "2/3".
                        if (remaining > 1) {
                            Text(
                                "${deliveryCandidates.size}/$remaining",
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                fontSize = 10.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}
