/*
 * Shows one invoice history entry as a scrolling column with 8dp gaps. It first lists the invoice
 * number, date, customer and operator, then the formatted change time. After that it shows before
 * and after pairs for amount, paid and remaining. Missing header fields show a dash, except the
 * operator, which has its own placeholder text.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun LaundryInvoiceHistoryDetails(history: JSONObject) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("فاکتور: ${historyField(history, "factorNumber") ?: "—"}")
        Text("تاریخ فاکتور: ${historyField(history, "factorDate") ?: "—"}")
        Text("مشتری: ${historyField(history, "customerName") ?: "—"}")
        Text("اپراتور: ${historyField(history, "operatorName") ?: "نامشخص"}")
        Text(historyTime(history.optString("changedAtUtc")))

        listOf(
            Triple("مبلغ فاکتور", "oldAmount", "newAmount"),
            Triple("دریافتی", "oldPaid", "newPaid"),
            Triple("مانده", "oldRemaining", "newRemaining")
        ).forEach { (title, oldKey, newKey) ->
            val oldValue = historyAmount(history, oldKey)
            val newValue = historyAmount(history, newKey)
            // A pair is skipped only when both sides are null. For example, if oldPaid is missing
            // and newPaid is present, the section still shows, with a dash for "before".
            if (oldValue != null || newValue != null) {
                Text(title, color = reportNavy, fontWeight = FontWeight.Bold)
                Text("قبل: ${oldValue ?: "—"}")
                Text("بعد: ${newValue ?: "—"}")
            }
        }
    }
}
