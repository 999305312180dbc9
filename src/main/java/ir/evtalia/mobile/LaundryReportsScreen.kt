/*
 * The laundry owner's reports, one mode per menu entry: "management" and "payments" list titled
 * amounts (ReportRow); "edited" and "deleted" page through the invoice history of the last 30 days
 * (InvoiceHistoryQuery, LaundryInvoiceHistoryItem rows, LaundryInvoiceHistoryDetails on a tap).
 * Endpoints sit beside the other records: laundry/reports/{mode} and laundry/invoice-history/{mode}.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.evtalia.mobile.auth.AuthSessionStore
import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * The same navy as the theme's primary color; used here for titles, invoice numbers and report row
 * titles.
 */
internal val reportNavy = Color(0xFF123F6C)

/** A history text field, or null when it is missing, JSON null or blank. */
internal fun historyField(history: JSONObject, key: String): String? =
    if (history.isNull(key)) null else history.optString(key).takeIf { it.isNotBlank() }

/** An amount of the history with thousands separators, or null when it has none. */
internal fun historyAmount(history: JSONObject, key: String): String? =
    if (history.isNull(key)) null else EvtaliaNumberFormatter.formatThousands(history.optDouble(key)) + " تومان"

/** A UTC time of the server as a Persian local date-time, or a dash when it can't be read. */
internal fun historyTime(utc: String): String =
    runCatching { LaundryOperationDates.formatDateTime(OffsetDateTime.parse(utc).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()) }.getOrDefault("—")

/** A history card's tap: selects its row. */
internal class InvoiceHistorySelect(private val row: InvoiceHistoryRow, private val selected: MutableState<InvoiceHistoryRow?>) : () -> Unit {
    // Writing the row into the state opens the details dialog at the end of LaundryReportsScreen,
    // which shows whenever that state holds a row.
    override fun invoke() {
        selected.value = row
    }
}

/** A history card's body: invoice, customer and the change time. */
@Composable
internal fun InvoiceHistoryRowContent(history: JSONObject) {
    // A missing invoice number or customer name prints as a dash.
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text("فاکتور ${historyField(history, "factorNumber") ?: "—"}", color = reportNavy, fontWeight = FontWeight.Bold)
        Text("مشتری: ${historyField(history, "customerName") ?: "—"}", fontSize = 13.sp)
        // A missing changedAtUtc arrives as an empty string, which fails to parse, so historyTime
        // prints a dash for it too.
        Text(historyTime(history.optString("changedAtUtc")), color = Color.Gray, fontSize = 12.sp)
    }
}

/**
 * Loads the report for mode and customerCode with the manager token and shows it, loading again
 * whenever mode or query changes. History modes page through a server cursor and open a details
 * dialog when a row is tapped.
 */
@Composable
fun LaundryReportsScreen(customerCode: String, mode: String, onBack: () -> Unit) {
    val context = LocalContext.current.applicationContext
    // Only "edited" and "deleted" use the history endpoint; every other mode, including an unknown
    // one, is requested from laundry/reports/{mode}.
    val history = mode == "edited" || mode == "deleted"
    // Each state keyed on mode is dropped when the mode changes, so one report's rows, cursor,
    // error and open dialog never carry into another.
    var rows by remember(mode) { mutableStateOf<List<ReportRow>>(emptyList()) }
    var historyRows by remember(mode) { mutableStateOf<List<InvoiceHistoryRow>>(emptyList()) }
    // Remembered without a key, so the 30-day window keeps the day of first composition even if
    // the screen stays open past midnight.
    val today = remember { LocalDate.now() }
    // The first history page: from is 30 days before today and to is today, both in yyyy-MM-dd
    // form from LocalDate.toString, with no cursor and sequence 0.
    var query by remember(mode) { mutableStateOf(InvoiceHistoryQuery(today.minusDays(30).toString(), today.toString(), null, 0)) }
    var nextCursor by remember(mode) { mutableStateOf<Long?>(null) }
    var loading by remember(mode) { mutableStateOf(true) }
    var error by remember(mode) { mutableStateOf<String?>(null) }
    val selected = remember(mode) { mutableStateOf<InvoiceHistoryRow?>(null) }
    // Runs again for each new query value; the load-more button bumps sequence so that each press
    // is a new key, and a rerun cancels the request before it.
    LaunchedEffect(mode, query) {
        loading = true
        error = null
        try {
            val token = AuthSessionStore(context).getToken()
            // Only a manager session passes, since token is null for a personnel session; the
            // exception from require lands in the catch below and is shown as the error.
            require(!token.isNullOrBlank()) { "نشست مدیر معتبر نیست." }
            val params = mutableMapOf("customerCode" to customerCode)
            if (history) {
                // The date range and cursor go only to history requests, and the first page sends
                // no cursor.
                params += mapOf("from" to query.from, "to" to query.to)
                query.cursor?.let { params["cursor"] = it.toString() }
            }
            val response = EvtaliaApiClient(context).get(
                EvtaliaApiConfig.Service.ONLINE_API,
                if (history) "laundry/invoice-history/$mode" else "laundry/reports/$mode",
                params,
                token,
            )
            // A missing success flag counts as failure, and a blank server message is replaced by
            // the default text.
            if (!response.optBoolean("success", false)) throw IllegalStateException(response.optString("message").ifBlank { "دریافت گزارش ناموفق بود." })
            // getJSONArray throws when data is missing or is not an array, and that is reported on
            // the same error path.
            val data = response.getJSONArray("data")
            if (history) {
                // getLong throws for a row without a numeric id, which fails the whole page rather
                // than skipping that row.
                val page = List(data.length()) { data.getJSONObject(it).let { h -> InvoiceHistoryRow(h.getLong("id"), h) } }
                // A page fetched with a cursor is appended, so 20 rows and then a 20-row page show
                // 40; a query without a cursor replaces the list.
                historyRows = if (query.cursor == null) page else historyRows + page
                // isNull is true for a missing key as well as for JSON null, so either one ends
                // paging and hides the load-more button.
                nextCursor = if (response.isNull("nextCursor")) null else response.optLong("nextCursor")
            } else {
                rows = List(data.length()) { data.getJSONObject(it).let { r -> ReportRow(r.optString("title"), EvtaliaNumberFormatter.formatThousands(r.optDouble("amount")) + " تومان") } }
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that a superseded or abandoned load ends quietly instead
            // of showing an error.
            throw cancelled
        } catch (failure: Exception) {
            error = failure.message ?: "دریافت گزارش ناموفق بود."
        } finally {
            loading = false
        }
    }
    // The else branch gives the title for "payments" and for any unrecognised mode.
    val title = when (mode) {
        "management" -> "گزارشات مدیریتی"
        "edited" -> "فاکتورهای ویرایش‌شده"
        "deleted" -> "فاکتورهای حذف‌شده"
        else -> "مبالغ دریافتی"
    }
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row {
            EvtaliaBackButton(onBack)
            Text(title, color = reportNavy, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        error?.let { Text(it, color = BrandRed) }
        // Shown only after a finished load with no error and nothing to list; because state resets
        // per mode, at most one of the two lists ever holds rows.
        if (!loading && error == null && rows.isEmpty() && historyRows.isEmpty()) Text("موردی برای نمایش وجود ندارد.", color = Color.Gray)
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (history) {
                // Rows are keyed by id, so ids must stay distinct across appended pages, because
                // LazyColumn rejects duplicate keys.
                items(historyRows, key = { it.id }) { row -> LaundryInvoiceHistoryItem(row, selected) }
                if (nextCursor != null) item {
                    // Disabled while a load runs, so one press sends one request for the next
                    // page.
                    OutlinedButton(onClick = { query = query.copy(cursor = nextCursor, sequence = query.sequence + 1) }, enabled = !loading, modifier = Modifier.fillMaxWidth()) { Text("موارد بیشتر") }
                }
            } else {
                items(rows) { row ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                        Text(row.title, color = reportNavy, modifier = Modifier.weight(1f))
                        Text(row.amount, color = BrandOrange, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
    // The dialog sits outside the column and closes both on dismissal and through its button, by
    // clearing the selection.
    selected.value?.let { row ->
        AlertDialog(
            onDismissRequest = { selected.value = null },
            confirmButton = { TextButton(onClick = { selected.value = null }) { Text("بستن") } },
            title = { Text("جزئیات تغییر") },
            text = { LaundryInvoiceHistoryDetails(row.history) },
        )
    }
}
