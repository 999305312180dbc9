/*
 * The cloud laundry's invoice list (ClInvoiceScreen; kind 1 laundry, 2 dye) and work list
 * (ClWorkScreen), searched and loaded through ClApi for the manager or a staff session.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

/** Loads [load] for each search text and lists its items with [line]. */
@Composable
private fun ClSearchList(setBusy: (Boolean) -> Unit, load: suspend (String) -> JSONObject, line: (JSONObject) -> String) {
    var query by remember { mutableStateOf("") }
    var items by remember { mutableStateOf(emptyList<JSONObject>()) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(query) {
        setBusy(true)
        error = null
        try {
            items = clObjects(load(query).optJSONArray("items"))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            error = failure.message ?: "دریافت فهرست ناموفق بود."
        } finally {
            setBusy(false)
        }
    }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("جستجو") }, singleLine = true) }
        error?.let { message -> item { Text(message, color = MaterialTheme.colorScheme.error) } }
        if (items.isEmpty() && error == null) item { Text("موردی یافت نشد.", color = Color.Gray) }
        items.forEach { row -> item { Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp)) { Text(line(row), color = ClNavy, fontWeight = FontWeight.Medium) } } } }
    }
}

@Composable
internal fun ClInvoiceScreen(
    baseUrl: ClApi,
    kind: Int,
    setBusy: (Boolean) -> Unit,
    onMessage: (String) -> Unit,
    allowDelivery: Boolean = true,
    allowDeliver: Boolean = true,
    allowArchiveUndo: Boolean = true,
) = ClSearchList(
    setBusy,
    { query -> runCatching { baseUrl.invoiceGet("invoices?type=$kind&page=1&pageSize=50&q=${query.clEncode()}") }.getOrElse { e -> if (e.message == "عملیات مدیر مجاز نیست.") baseUrl.staffInvoiceList(kind, 1, query) else throw e } },
    { inv -> "فاکتور ${inv.str("invoiceNo")} | ${inv.str("customerName")} | ${clMoney(inv.str("totalAmount"))} ریال" },
)

@Composable
internal fun ClWorkScreen(baseUrl: ClApi, setBusy: (Boolean) -> Unit, onMessage: (String) -> Unit, allowReady: Boolean = true, allowUndo: Boolean = true) =
    ClSearchList(setBusy, { query -> baseUrl.workList(1, query, "open") }, { inv -> "فاکتور ${inv.str("invoiceNo")} | ${inv.str("customerName")} | ${inv.str("status")}" })
