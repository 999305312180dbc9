/*
 * The cloud laundry's invoices (ClInvoiceScreen; kind 1 laundry, 2 dye) and work list
 * (ClWorkScreen), for the manager or a staff session: a searched list, an invoice's detail with
 * its lines and pieces (invoiceItems, ClInvoiceLineContent, ClWorkOutlinedCardContent), and the
 * status changes and piece edits sent through ClApi.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The state that a list with an open invoice shares. */
private class ClInvoiceListState {
    /**
     * The search text; every change relaunches the list load in ClInvoiceListEffects, which
     * cancels any load still running for the previous text.
     */
    val query = mutableStateOf("")
    /**
     * The invoices from the last list load that succeeded; a failed load sets error and leaves
     * these rows as they were.
     */
    val rows = mutableStateOf(emptyList<JSONObject>())
    /**
     * Zero or less shows the list, and a positive id shows that invoice; each change restarts the
     * detail effect.
     */
    val openId = mutableStateOf(0L)
    /**
     * Null while no invoice is open, while its detail loads, or after that load fails.
     */
    val detail = mutableStateOf<JSONObject?>(null)
    /**
     * Mirrored to setBusy by the last effect, and disables the back buttons while true.
     */
    val busy = mutableStateOf(false)
    /**
     * Blank means no error; each list load clears it, but a detail load does not.
     */
    val error = mutableStateOf("")
}

/** Loads the list for each search (and [key]) and, while an invoice is open, its detail. */
@Composable
private fun ClInvoiceListEffects(state: ClInvoiceListState, key: Any, setBusy: (Boolean) -> Unit, list: suspend (String) -> JSONObject, detail: suspend (Long) -> JSONObject) {
    // Runs once for the composable's life, handing setBusy to ClInvoiceDisposeEffect for its
    // disposal step.
    DisposableEffect(Unit) { ClInvoiceDisposeEffect(setBusy) }
    // Keyed by the query and by key, so typing, switching kind or filter, or bumping reload starts
    // a new load and cancels the old one.
    LaunchedEffect(state.query.value, key) {
        // Cleared first, so a failure from an earlier search does not stay over a list that now
        // loads.
        state.error.value = ""
        try {
            // A missing "items" array gives an empty list, and entries that are not objects are
            // dropped.
            state.rows.value = clObjects(list(state.query.value).optJSONArray("items"))
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so a restarted effect is not reported as a failed load.
            throw cancelled
        } catch (failure: Exception) {
            state.error.value = failure.message ?: "دریافت فهرست ناموفق بود."
        }
    }
    LaunchedEffect(state.openId.value) {
        val id = state.openId.value
        // Reset before loading, so the previous invoice never shows under the newly chosen id.
        state.detail.value = null
        // Id 0 means going back to the list, so no detail is fetched.
        if (id <= 0) return@LaunchedEffect
        try {
            state.detail.value = detail(id)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            state.error.value = failure.message ?: "دریافت فاکتور ناموفق بود."
        }
    }
    // Runs again on each change of busy, passing the new value to setBusy.
    LaunchedEffect(state.busy.value) { setBusy(state.busy.value) }
}

/**
 * Adds the search field, any error, an empty notice, and one card per row; tapping a card sets
 * openId, which the detail effect picks up.
 */
private fun LazyListScope.clInvoiceRows(state: ClInvoiceListState, line: (JSONObject) -> String) {
    item { OutlinedTextField(state.query.value, { state.query.value = it }, Modifier.fillMaxWidth(), label = { Text("جستجو") }, singleLine = true) }
    if (state.error.value.isNotBlank()) item { Text(state.error.value, color = MaterialTheme.colorScheme.error) }
    // The empty notice is hidden while an error shows, so a failed load does not also claim that
    // nothing matched.
    if (state.rows.value.isEmpty() && state.error.value.isBlank()) item { Text("موردی یافت نشد.", color = Color.Gray) }
    state.rows.value.forEach { row ->
        item(key = row.optLong("id")) {
            Card(Modifier.fillMaxWidth().clickable { state.openId.value = row.optLong("id") }) {
                Text(line(row), Modifier.padding(12.dp), color = ClNavy, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/**
 * Order number, customer name and total; a totalAmount of "1250000.00" shows as "1,250,000"
 * followed by the rial label.
 */
private fun clInvoiceLine(inv: JSONObject) = "${inv.str("orderNumber")} | ${inv.str("customerName")} | ${clMoney(inv.str("totalAmount"))} ریال"

@Composable
internal fun ClInvoiceScreen(
    api: ClApi,
    kind: Int,
    setBusy: (Boolean) -> Unit,
    onMessage: (String) -> Unit,
    allowDelivery: Boolean = true,
    allowDeliver: Boolean = true,
    allowArchiveUndo: Boolean = true,
) {
    val scope = rememberCoroutineScope()
    val state = remember { ClInvoiceListState() }
    // A status paired with the pieces it applies to; the invoice and line content set it, and the
    // effect below sends it.
    val statusAction = remember { mutableStateOf<Pair<Int, List<JSONObject>>?>(null) }
    val policy = remember { mutableStateOf<JSONObject?>(null) }
    val expandedId = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf<JSONObject?>(null) }
    val editColor = remember { mutableStateOf("") }
    val editTarget = remember { mutableStateOf("") }
    val editNotes = remember { mutableStateOf("") }
    // While true, the draft form replaces this whole screen.
    val drafting = remember { mutableStateOf(false) }
    // A counter that is part of the list key, so bumping it after a draft is saved reloads the
    // list.
    val reload = remember { mutableStateOf(0) }
    // Staff sessions use the staff calls; the manager reads page 1 with page size 50 and the query
    // URL-encoded, for example "a b" sent as "a+b".
    ClInvoiceListEffects(
        state, kind to reload.value, setBusy,
        { query -> if (api.isStaff) api.staffInvoiceList(kind, 1, query) else api.invoiceGet("invoices?type=$kind&page=1&pageSize=50&q=${query.clEncode()}") },
        { id -> if (api.isStaff) api.staffInvoiceDetail(kind, id) else api.invoiceGet("invoices/$id") },
    )
    // Loaded once; a failure leaves null, which later reads as partial delivery being allowed.
    LaunchedEffect(Unit) { policy.value = runCatching { if (api.isStaff) api.staffInvoicePolicy() else api.get("invoice-policy") }.getOrNull() }
    LaunchedEffect(statusAction.value) {
        // A null action ends the effect here; a pair is split into its status and pieces.
        val (status, pieces) = statusAction.value ?: return@LaunchedEffect
        // The status goes to the open invoice; an empty piece list sends nothing, but the action
        // is still cleared.
        if (pieces.isNotEmpty()) clSendStatus(api, state.openId.value, status, pieces, false, kind, state.busy, state.error, state.detail, onMessage)
        // Cleared once sent: clearing it earlier would restart this effect and cancel the call.
        statusAction.value = null
    }
    val context = LocalContext.current
    val preview = remember { mutableStateOf<JSONObject?>(null) }
    // Printing runs in the screen's scope; onMessage gets the print result's text, or the
    // failure's message (empty if it has none).
    val print: (JSONObject) -> Unit = { saved -> scope.launch { onMessage(runCatching { laundryPrintInvoice(context, api, saved) }.getOrElse { it.message.orEmpty() }) } }
    preview.value?.let { saved ->
        AlertDialog(
            onDismissRequest = { preview.value = null },
            title = { Text("پیش‌نمایش چاپ") },
            text = { Text(laundryInvoiceDocument("", saved).let { doc -> (doc.header + doc.lines.map { "${it.name} × ${it.quantity}  ${clMoney(it.total)}" }).joinToString("\n") }) },
            confirmButton = { TextButton(onClick = { preview.value = null; print(saved) }) { Text("چاپ") } },
            dismissButton = { TextButton(onClick = { preview.value = null }) { Text("بستن") } },
        )
    }
    if (drafting.value) {
        // After a save, the draft closes and the list reloads; direct printing takes priority over
        // the preview when both are enabled.
        ClInvoiceDraft(api, kind, onMessage, onClose = { drafting.value = false }, onSubmitted = { saved ->
            drafting.value = false
            reload.value++
            // The device's printer settings say whether a saved invoice prints at once or from a preview.
            val device = LaundryPrintDeviceStore.load(context, api.code)
            if (device.enabled && device.directAfterSave) print(saved) else if (device.enabled && device.previewAfterSave) preview.value = saved
        })
        // Returning here skips the list and the detail while the draft is open.
        return
    }
    val inv = state.detail.value
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (state.openId.value <= 0) {
            // The staff session has no call that creates an invoice.
            if (!api.isStaff) item { Button(onClick = { drafting.value = true }) { Text(if (kind == 2) "فاکتور رنگرزی جدید" else "فاکتور جدید") } }
            clInvoiceRows(state, ::clInvoiceLine)
        } else {
            // Going back clears openId, which also clears the detail through its effect, and drops
            // any piece edit in progress.
            item { TextButton(onClick = { state.openId.value = 0; editing.value = null }, enabled = !state.busy.value) { Text("بازگشت به فهرست") } }
            if (state.error.value.isNotBlank()) item { Text(state.error.value, color = MaterialTheme.colorScheme.error) }
            // Until the detail arrives, only the back button and any error are shown.
            if (inv != null) {
                val lines = clObjects(inv.optJSONArray("lines"))
                val allPieces = lines.flatMap { clObjects(it.optJSONArray("pieces")) }
                // Pieces with status 0 or 1 across all lines; statuses [0, 1, 2, 1] give 3.
                val remaining = allPieces.count { it.optInt("status") in 0..1 }
                val staffReadOnly = api.isStaff
                // The manager needs only allowDelivery; a staff session also needs allowDeliver,
                // so allowDelivery true with allowDeliver false gives false.
                val canDeliver = allowDelivery && (!api.isStaff || allowDeliver)
                // Partial delivery counts as allowed when the policy is missing or has no such
                // key.
                val canPartial = policy.value?.optBoolean("allowPartialDelivery", true) ?: true
                // The pieces whose status is exactly 1 are passed as a separate list.
                invoiceItems(inv, allPieces, staffReadOnly, allowDeliver, canDeliver, allPieces.filter { it.optInt("status") == 1 }, canPartial, remaining, state.busy, statusAction)
                lines.forEach { line ->
                    item(key = "line-" + line.str("id")) {
                        OutlinedCard(Modifier.fillMaxWidth()) {
                            Column {
                                ClInvoiceLineContent(
                                    line, expandedId, kind, staffReadOnly, allowDeliver, canDeliver, canPartial, remaining, allowArchiveUndo, state.busy, statusAction,
                                    policy, editing, editColor, editTarget, editNotes, scope, api, inv, onMessage, state.error, state.detail,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The work list: invoices with pieces in work ("open"), all of them ready ("ready") or every one ("all"). */
@Composable
internal fun ClWorkScreen(api: ClApi, setBusy: (Boolean) -> Unit, onMessage: (String) -> Unit, allowReady: Boolean = true, allowUndo: Boolean = true) {
    val scope = rememberCoroutineScope()
    val state = remember { ClInvoiceListState() }
    // Starts on "open"; as the list key it reloads with the current query whenever a chip changes
    // it.
    val filter = remember { mutableStateOf("open") }
    // The id of the one line whose card is marked as chosen; blank when none.
    val lineId = remember { mutableStateOf("") }
    ClInvoiceListEffects(state, filter.value, setBusy, { query -> api.workList(1, query, filter.value) }, { id -> api.workDetail(id) })
    val inv = state.detail.value
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (state.openId.value <= 0) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("open" to "در جریان", "ready" to "آماده", "all" to "همه").forEach { (key, label) ->
                        FilterChip(selected = filter.value == key, onClick = { filter.value = key }, label = { Text(label) })
                    }
                }
            }
            clInvoiceRows(state, ::clInvoiceLine)
        } else {
            // Going back leaves lineId as it is, so the same line is marked again if the invoice
            // is reopened.
            item { TextButton(onClick = { state.openId.value = 0 }, enabled = !state.busy.value) { Text("بازگشت به فهرست") } }
            if (state.error.value.isNotBlank()) item { Text(state.error.value, color = MaterialTheme.colorScheme.error) }
            if (inv != null) {
                item { Text(clInvoiceLine(inv), color = ClNavy, fontWeight = FontWeight.Bold) }
                clObjects(inv.optJSONArray("lines")).forEach { line ->
                    item(key = "work-" + line.str("id")) {
                        val pieces = clObjects(line.optJSONArray("pieces"))
                        // Pieces still in work have status 0 or 1; the status 0 subset of these is
                        // passed next to it.
                        val active = pieces.filter { it.optInt("status") in 0..1 }
                        OutlinedCard(Modifier.fillMaxWidth()) {
                            Column {
                                with(
                                    ClWorkOutlinedCardContent(
                                        lineId.value == line.str("id"), pieces, line, active, active.filter { it.optInt("status") == 0 }, allowReady, allowUndo,
                                        state.busy, scope, state.openId, api, onMessage, state.error, state.detail, state.rows, lineId,
                                    ),
                                ) { Content() }
                            }
                        }
                    }
                }
            }
        }
    }
}
