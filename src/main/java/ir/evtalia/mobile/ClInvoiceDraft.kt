/*
 * The new-invoice draft of the cloud invoice screen: the helpers that ClInvoiceDraftColumn and the
 * other draft pieces call (lines, pieces, colours, notes, extras, amounts, customer and delivery
 * date), the draft kept on the device under ClApi.pendingKey until it is sent, and ClInvoiceDraft
 * itself, which owns the draft's state and submits it through ClApi.submitInvoice.
 */
package ir.evtalia.mobile

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// ---- lines and pieces ----

private fun MutableState<List<ClDraftLine>>.editLine(id: Int, change: (ClDraftLine) -> ClDraftLine) {
    // id is a position in the list, not a service id. Only the line at that index changes, and an
    // index out of range changes nothing. The whole list is replaced so the state registers the
    // change.
    value = value.mapIndexed { index, line -> if (index == id) change(line) else line }
}

/**
 * The same for a single piece: j is the piece's position within line id.
 */
private fun MutableState<List<ClDraftLine>>.editPiece(id: Int, j: Int, change: (ClDraftPiece) -> ClDraftPiece) =
    editLine(id) { line -> line.copy(pieces = line.pieces.mapIndexed { index, piece -> if (index == j) change(piece) else piece }) }

/** A line of [quantity]; a service counted as one item keeps one piece whatever the quantity. */
private fun ClDraftLine.withQuantity(quantity: Int): ClDraftLine {
    // With quantity 3 on a normal service, a line of one piece gains two empty pieces, and a line
    // of five drops its last two. A countAsSingleItem service keeps only its first piece, or gets
    // one new empty piece, while its quantity still reads 3.
    val count = if (service.optBoolean("countAsSingleItem")) 1 else quantity
    return copy(quantity = quantity, pieces = pieces.take(count) + List((count - pieces.size).coerceAtLeast(0)) { ClDraftPiece() })
}

/** Adds the service: one more unit of its line, or a new line of one. */
internal fun clInvoiceDraftAddService(lines: MutableState<List<ClDraftLine>>, error: MutableState<String>, s: JSONObject) {
    // Lines are matched by service id. Choosing a service already in the draft raises that line's
    // quantity by one; a new service adds a line of quantity 1 with one empty piece.
    error.value = ""
    val index = lines.value.indexOfFirst { it.service.optLong("id") == s.optLong("id") }
    if (index >= 0) lines.editLine(index) { it.withQuantity(it.quantity + 1) }
    else lines.value = lines.value + ClDraftLine(s, 1, listOf(ClDraftPiece()))
}

/** Opens the quantity dialog of line [id]. */
internal fun clQuantityStep(id: Int, line: ClDraftLine, quantityId: MutableIntState, quantityText: MutableState<String>) {
    // Setting the index opens the quantity dialog, which starts from the current quantity.
    quantityId.intValue = id
    quantityText.value = line.quantity.toString()
}

@Composable
internal fun clQuantityLabel(line: ClDraftLine) = Text(line.quantity.toString())

/** One more unit of the line. */
internal fun clQuantityIncrement(line: ClDraftLine, lines: MutableState<List<ClDraftLine>>, error: MutableState<String>) {
    // 999 is the ceiling, the same as the quantity dialog's 1..999 range and its three-digit
    // field.
    if (line.quantity >= 999) { error.value = "تعداد معتبر نیست."; return }
    error.value = ""
    // The line is found by equality, and its index is then used for the edit. A line no longer in
    // the list is left alone.
    val index = lines.value.indexOf(line)
    if (index >= 0) lines.editLine(index) { it.withQuantity(it.quantity + 1) }
}

/** One unit fewer: a line of one asks to be removed; with several pieces, which ones go is chosen. */
internal fun clQuantityDecrement(
    id: Int, lines: MutableState<List<ClDraftLine>>, extraOpen: MutableState<String?>, removeId: MutableIntState, error: MutableState<String>,
    reduction: MutableState<Pair<Int, Int>?>, removeUnits: MutableState<Set<Int>>,
) {
    // A stale index returns without effect. Any open extras panel closes and the error is cleared.
    val line = lines.value.getOrNull(id) ?: return
    extraOpen.value = null
    error.value = ""
    // For example, quantity 1 opens the removal dialog. Quantity 4 with a single piece, as a
    // countAsSingleItem service has, simply drops to 3. Quantity 4 with four pieces opens the
    // reduction dialog for 3, with no pieces picked yet.
    when {
        line.quantity <= 1 -> removeId.intValue = id
        line.pieces.size <= 1 -> lines.editLine(id) { it.withQuantity(it.quantity - 1) }
        else -> { removeUnits.value = emptySet(); reduction.value = id to line.quantity - 1 }
    }
}

@Composable
internal fun ClTrashButton(onClick: () -> Unit) = IconButton(onClick = onClick) { Text("🗑", color = BrandRed) }

/**
 * Opens the removal dialog for line id.
 */
internal fun clRemoveTrash(id: Int, removeId: MutableIntState) { removeId.intValue = id }

/**
 * A typed override wins over the service's price, and clDec reads whichever applies.
 */
private fun clUnitPrice(line: ClDraftLine): BigDecimal = clDec(line.overridePrice ?: line.service.str("price"))

/** The line's price: unit price times quantity. */
internal fun clInvoiceDraftMain(line: ClDraftLine): BigDecimal = clUnitPrice(line).multiply(BigDecimal(line.quantity))

/** The service's own discount percent of the line's price, to the rial. */
internal fun clInvoiceDraftServiceDiscount(line: ClDraftLine): BigDecimal =
    clInvoiceDraftMain(line).multiply(clDec(line.service.str("discountPercent"))).divide(BigDecimal(100), 0, RoundingMode.DOWN)

/** The prices of the extras chosen on the line's pieces. */
internal fun clInvoiceDraftExtrasTotal(extraMap: Map<Int, JSONObject>, line: ClDraftLine): BigDecimal =
    line.pieces.flatMap { it.extras }.fold(BigDecimal.ZERO) { sum, id -> sum.add(clDec(extraMap[id]?.str("price") ?: "0")) }

/**
 * Opens the price dialog for line id with the current unit price in plain form, without trailing
 * zeros; an override of "1500.00" shows as 1500.
 */
internal fun clPriceOverride(id: Int, line: ClDraftLine, priceId: MutableIntState, priceText: MutableState<String>) {
    priceId.intValue = id
    priceText.value = clUnitPrice(line).stripTrailingZeros().toPlainString()
}

/**
 * Only one line is expanded at a time. Tapping the expanded line collapses it to -1, and tapping
 * any other line expands that one instead. An open extras panel closes in both cases.
 */
internal fun clExpandToggle(id: Int, expanded: MutableIntState, extraOpen: MutableState<String?>) {
    expanded.intValue = if (expanded.intValue == id) -1 else id
    extraOpen.value = null
}

internal fun clColorMenuOpen(menu: MutableState<Boolean>) { menu.value = true }

internal fun clColorMenuClose(menu: MutableState<Boolean>) { menu.value = false }

/**
 * A blank colour shows the "colour" placeholder.
 */
@Composable
internal fun clColorMenuLabel(p: ClDraftPiece) = Text(p.color.ifBlank { "رنگ" }, maxLines = 1)

@Composable
internal fun ColumnScope.clColorMenuItems(id: Int, j: Int, menu: MutableState<Boolean>, policy: MutableState<JSONObject>, lines: MutableState<List<ClDraftLine>>) {
    // Offers the colours found in the loaded policy. Choosing one sets it on piece j of line id
    // and closes the menu.
    clConfiguredColors(policy.value).forEach { color ->
        DropdownMenuItem(text = { Text(color) }, onClick = { lines.editPiece(id, j) { it.copy(color = color) }; menu.value = false })
    }
}

/**
 * Returns the handler for piece j's notes. Each change replaces the notes with the whole new text.
 */
internal fun clNotesChange(id: Int, j: Int, lines: MutableState<List<ClDraftLine>>): (String) -> Unit = { text -> lines.editPiece(id, j) { it.copy(notes = text) } }

/**
 * A chosen fixed note goes through the same handler, so it replaces whatever notes were there.
 */
internal fun clFixedNoteChange(id: Int, j: Int, lines: MutableState<List<ClDraftLine>>): (String) -> Unit = clNotesChange(id, j, lines)

/**
 * The target colour, whether typed or picked, is stored in the piece's target. Dye invoices need
 * it on every piece.
 */
internal fun clTargetChange(id: Int, j: Int, lines: MutableState<List<ClDraftLine>>): (String) -> Unit = { text -> lines.editPiece(id, j) { it.copy(target = text) } }

internal fun clTargetColorChoice(id: Int, j: Int, lines: MutableState<List<ClDraftLine>>): (String) -> Unit = clTargetChange(id, j, lines)

/**
 * key names the single piece whose extras panel is open. Tapping the open piece closes it.
 */
internal fun clPieceToggle(key: String, extraOpen: MutableState<String?>): () -> Unit = { extraOpen.value = if (extraOpen.value == key) null else key }

/**
 * Shows the extras count once any extra is chosen.
 */
@Composable
internal fun clPieceLabel(p: ClDraftPiece) = Text(if (p.extras.isEmpty()) "جانبی" else "جانبی ${p.extras.size}")

/**
 * extras is a set, so turning an extra on twice keeps one copy, and turning it off removes it.
 */
internal fun clServiceToggle(id: Int, j: Int, extraId: Int, lines: MutableState<List<ClDraftLine>>): (Boolean) -> Unit =
    { on -> lines.editPiece(id, j) { it.copy(extras = if (on) it.extras + extraId else it.extras - extraId) } }

/** Closes the extras panel with the chosen extras kept. */
internal fun clExtraAdd(extraOpen: MutableState<String?>) { extraOpen.value = null }

// ---- group picker, delivery date, customer ----

internal fun ClInvoiceDraftButtonContent(groups: MutableState<List<JSONObject>>, group: MutableIntState): @Composable RowScope.() -> Unit = {
    Text(groups.value.getOrNull(group.intValue - 1)?.str("groupName") ?: "همه گروه‌ها", maxLines = 1)
}

/** Index 0 is every group; index n the n-th group. */
internal fun ClInvoiceDraftMenuContent(groups: MutableState<List<JSONObject>>, group: MutableIntState, groupOpen: MutableState<Boolean>): @Composable ColumnScope.() -> Unit = {
    DropdownMenuItem(text = { Text("همه گروه‌ها") }, onClick = { group.intValue = 0; groupOpen.value = false })
    groups.value.forEachIndexed { index, row ->
        DropdownMenuItem(text = { Text(row.str("groupName")) }, onClick = { group.intValue = index + 1; groupOpen.value = false })
    }
}

@Composable
internal fun ClInvoiceDraftDeliveryDateLabel(deliveryDate: MutableState<String>) = Text(deliveryDate.value.ifBlank { "تاریخ تحویل" }, maxLines = 1)

/** The platform date picker, starting at [current] (yyyy-MM-dd) or today; the choice as yyyy-MM-dd. */
internal fun clChooseDelivery(context: Context, current: String, onPick: (String) -> Unit) {
    // A blank or unparsable current date starts the picker at today.
    val start = runCatching { LocalDate.parse(current) }.getOrElse { LocalDate.now() }
    // The platform picker counts months from 0, hence monthValue - 1 going in and month + 1 coming
    // out. LocalDate.toString gives the ISO yyyy-MM-dd form.
    DatePickerDialog(context, { _, year, month, day -> onPick(LocalDate.of(year, month + 1, day).toString()) }, start.year, start.monthValue - 1, start.dayOfMonth).show()
}

/**
 * Makes r the draft's customer and resets the search and the new-customer form. The name and
 * mobile inputs take r's displayName and primaryMobile, while the query, list, new fields and
 * duplicate warning are all emptied.
 */
internal fun selectCustomer(
    customer: MutableState<JSONObject?>, nameInput: MutableState<String>, mobileInput: MutableState<String>, customerQuery: MutableState<String>,
    showCustomers: MutableState<Boolean>, newCustomer: MutableState<Boolean>, customerRows: MutableState<List<JSONObject>>, newName: MutableState<String>,
    newMobile: MutableState<String>, newDuplicate: MutableState<String>, r: JSONObject,
) {
    customer.value = r
    nameInput.value = r.str("displayName")
    mobileInput.value = r.str("primaryMobile")
    customerQuery.value = ""
    showCustomers.value = false
    newCustomer.value = false
    customerRows.value = emptyList()
    newName.value = ""
    newMobile.value = ""
    newDuplicate.value = ""
}

/** Registers the new customer and chooses them; a mobile already registered asks once more (newDuplicate). */
internal fun createNewCustomer(
    scope: CoroutineScope, busy: MutableState<Boolean>, newCode: MutableState<String>, error: MutableState<String>, newName: MutableState<String>,
    newMobile: MutableState<String>, api: ClApi, customer: MutableState<JSONObject?>, nameInput: MutableState<String>, mobileInput: MutableState<String>,
    customerQuery: MutableState<String>, showCustomers: MutableState<Boolean>, newCustomer: MutableState<Boolean>, customerRows: MutableState<List<JSONObject>>,
    newDuplicate: MutableState<String>,
) {
    // busy turns on inside the coroutine, so it is set only once the coroutine first runs.
    scope.launch {
        busy.value = true
        error.value = ""
        try {
            // A typed code is used as is; otherwise the next code is fetched. toLong throws on a
            // non-numeric code, and that failure lands in the generic branch below.
            val code = newCode.value.ifBlank { api.nextCustomerCode() }
            val body = JSONObject().put("fullName", newName.value.trim()).put("mobile", newMobile.value).put("address", "").put("isActive", true).put("customerCode", code.toLong())
            // allowDuplicate is true only after an earlier attempt raised ClDuplicateCustomer. The
            // first try with a known mobile stops to warn, and the next tap registers the customer
            // anyway.
            val saved = api.save("customers", body, update = false, allowDuplicate = newDuplicate.value.isNotEmpty())
            selectCustomer(customer, nameInput, mobileInput, customerQuery, showCustomers, newCustomer, customerRows, newName, newMobile, newDuplicate, saved)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (duplicate: ClDuplicateCustomer) {
            // The warning is kept in newDuplicate, and that is what lets the next attempt through.
            newDuplicate.value = duplicate.message.orEmpty()
            error.value = newDuplicate.value + " برای ثبت، دوباره بزنید."
        } catch (failure: Exception) {
            error.value = failure.message ?: "ثبت مشتری ناموفق بود."
        } finally {
            busy.value = false
        }
    }
}

// ---- the draft kept on the device ----

private fun clDraftJson(customer: JSONObject?, lines: List<ClDraftLine>, notes: String, deliveryDate: String, discount: String, requestId: String): JSONObject =
    JSONObject().put("customer", customer ?: JSONObject.NULL).put("notes", notes).put("deliveryDate", deliveryDate).put("discount", discount).put("clientRequestId", requestId)
        .put("lines", JSONArray(lines.map { line ->
            JSONObject().put("service", line.service).put("quantity", line.quantity).put("overridePrice", line.overridePrice ?: JSONObject.NULL)
                .put("pieces", JSONArray(line.pieces.map { p -> JSONObject().put("color", p.color).put("target", p.target).put("notes", p.notes).put("extras", JSONArray(p.extras.toList())) }))
        }))

/**
 * Reads back a draft written by clDraftJson. quantity defaults to 1, and extras are kept only
 * where toIntOrNull parses. A blank overridePrice becomes null, so the service price applies.
 * getJSONObject throws for a line without a service, and the loader's catch turns that into the
 * error message.
 */
private fun clDraftLines(json: JSONObject): List<ClDraftLine> = clObjects(json.optJSONArray("lines")).map { line ->
    ClDraftLine(
        line.getJSONObject("service"), line.optInt("quantity", 1),
        clObjects(line.optJSONArray("pieces")).map { p -> ClDraftPiece(p.str("color"), p.str("target"), p.str("notes"), clStrings(p.optJSONArray("extras")).mapNotNull { it.toIntOrNull() }.toSet()) },
        line.str("overridePrice").ifBlank { null },
    )
}

/**
 * Drafts live in their own private preferences file, one entry per pending key.
 */
private fun Context.clDrafts() = getSharedPreferences("evtalia_cloud_invoice_drafts", Context.MODE_PRIVATE)

// ---- the draft screen ----

/** A new invoice of [type] (1 laundry, 2 dye) for the manager; [onSubmitted] gets the saved invoice. */
@Composable
internal fun ClInvoiceDraft(api: ClApi, type: Int, onMessage: (String) -> Unit, onClose: () -> Unit, onSubmitted: (JSONObject) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val lines = remember { mutableStateOf(emptyList<ClDraftLine>()) }
    val customer = remember { mutableStateOf<JSONObject?>(null) }
    val notes = remember { mutableStateOf("") }
    val discount = remember { mutableStateOf("") }
    val deliveryDate = remember { mutableStateOf("") }
    val confirmZero = remember { mutableStateOf(false) }
    // Saved with the draft and restored with it, so a reopened draft is sent with the same
    // clientRequestId.
    val requestId = remember { mutableStateOf(UUID.randomUUID().toString()) }
    val policy = remember { mutableStateOf(JSONObject()) }
    val groups = remember { mutableStateOf(emptyList<JSONObject>()) }
    val services = remember { mutableStateOf(emptyList<JSONObject>()) }
    val extras = remember { mutableStateOf(emptyList<JSONObject>()) }
    // 0 means all groups, and n means the n-th loaded group.
    val group = remember { mutableIntStateOf(0) }
    val groupOpen = remember { mutableStateOf(false) }
    val search = remember { mutableStateOf("") }
    // For each dialog index, -1 means closed, and any other value is the line the dialog is for.
    val quantityId = remember { mutableIntStateOf(-1) }
    val quantityText = remember { mutableStateOf("") }
    val priceId = remember { mutableIntStateOf(-1) }
    val priceText = remember { mutableStateOf("") }
    val removeId = remember { mutableIntStateOf(-1) }
    // While the reduction dialog is open, this holds the line index and the new quantity.
    val reduction = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val removeUnits = remember { mutableStateOf(emptySet<Int>()) }
    val expanded = remember { mutableIntStateOf(-1) }
    val extraOpen = remember { mutableStateOf<String?>(null) }
    val mobileInput = remember { mutableStateOf("") }
    val nameInput = remember { mutableStateOf("") }
    val customerQuery = remember { mutableStateOf("") }
    val customerPage = remember { mutableIntStateOf(1) }
    val showCustomers = remember { mutableStateOf(false) }
    val customerRows = remember { mutableStateOf(emptyList<JSONObject>()) }
    val customerMore = remember { mutableStateOf(false) }
    val customerError = remember { mutableStateOf<String?>(null) }
    val newCustomer = remember { mutableStateOf(false) }
    val newName = remember { mutableStateOf("") }
    val newMobile = remember { mutableStateOf("") }
    val newCode = remember { mutableStateOf("") }
    val newCodeTouched = remember { mutableStateOf(false) }
    val newDuplicate = remember { mutableStateOf("") }
    // Stays null until loading ends. That keeps the save effect from writing an empty draft over
    // the stored one before it has been read.
    val pendingKey = remember { mutableStateOf<String?>(null) }
    // Loads the policy, the active groups of this invoice type (a row without these fields counts
    // as type 1 and active), the active services and the policy's extras. It then restores any
    // stored draft under this type's pending key. Any failure stops there, leaving pendingKey
    // null, so nothing is saved.
    LaunchedEffect(Unit) {
        try {
            policy.value = api.get("invoice-policy")
            groups.value = api.groups().filter { it.optInt("invoiceType", 1) == type && it.optBoolean("isActive", true) }
            services.value = api.allRows("services").filter { it.optBoolean("isActive", true) }
            extras.value = clObjects(policy.value.optJSONArray("extras"))
            val key = api.pendingKey(type)
            context.clDrafts().getString(key, null)?.let { saved ->
                val json = JSONObject(saved)
                lines.value = clDraftLines(json)
                customer.value = json.optJSONObject("customer")
                notes.value = json.str("notes")
                deliveryDate.value = json.str("deliveryDate")
                discount.value = json.str("discount")
                // A stored request id wins over the fresh random one; a blank one keeps the fresh
                // id.
                requestId.value = json.str("clientRequestId").ifBlank { requestId.value }
                customer.value?.let { nameInput.value = it.str("displayName"); mobileInput.value = it.str("primaryMobile") }
            }
            pendingKey.value = key
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            error.value = failure.message ?: "دریافت خدمات ناموفق بود."
        }
    }
    // Every change of an open draft is kept until it is sent.
    LaunchedEffect(pendingKey.value, lines.value, customer.value, notes.value, deliveryDate.value, discount.value) {
        // requestId is not a key of this effect, but its current value is written whenever any
        // keyed state changes. apply writes to disk in the background.
        val key = pendingKey.value ?: return@LaunchedEffect
        context.clDrafts().edit().putString(key, clDraftJson(customer.value, lines.value, notes.value, deliveryDate.value, discount.value, requestId.value).toString()).apply()
    }
    LaunchedEffect(customerQuery.value, customerPage.intValue, showCustomers.value) {
        // With no query and the list closed, nothing is fetched and the rows are emptied. A
        // failure keeps the previous rows and sets customerError; a success clears it.
        if (customerQuery.value.isBlank() && !showCustomers.value) { customerRows.value = emptyList(); return@LaunchedEffect }
        try {
            val page = api.page("customers", customerPage.intValue, customerQuery.value)
            customerRows.value = clObjects(page.optJSONArray("items"))
            customerMore.value = page.optBoolean("hasMore")
            customerError.value = null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            customerError.value = failure.message
        }
    }
    // The extras indexed by id, for pricing the extras chosen on the pieces.
    val extraMap = extras.value.associateBy { it.optInt("id") }
    // Take line A, 100000 × 2 with a 10 percent service discount and one extra of 5000, and line
    // B, 50000 × 1 with no discount and excluded from the invoice discount. The subtotal is 205000
    // + 50000 = 255000.
    val subtotal = lines.value.fold(BigDecimal.ZERO) { sum, line -> sum + clInvoiceDraftMain(line) + clInvoiceDraftExtrasTotal(extraMap, line) }
    // In that example the automatic discount is 200000 × 10 / 100 = 20000 from A, rounded down to
    // the rial, plus 0 from B.
    val autoDiscount = lines.value.fold(BigDecimal.ZERO) { sum, line -> sum + clInvoiceDraftServiceDiscount(line) }
    // Only non-excluded lines count, net of their own discount and without extras. In the example
    // that leaves 200000 − 20000 = 180000, which is the most the typed discount may be.
    val eligible = lines.value.filterNot { it.service.optBoolean("excludeInvoiceDiscount") }.fold(BigDecimal.ZERO) { sum, line -> sum + clInvoiceDraftMain(line) - clInvoiceDraftServiceDiscount(line) }
    // A typed discount of 30000 in the example gives 255000 − 20000 − 30000 = 205000.
    val total = subtotal - autoDiscount - clDec(discount.value)
    // True when any line's price works out to zero. Sending such a draft then needs confirmZero.
    val zero = lines.value.any { clInvoiceDraftMain(it).signum() == 0 }
    // A service shows when it belongs to the chosen group (any group for 0), its group is one of
    // this type's loaded groups, and its name contains the trimmed search. An empty search matches
    // every name.
    val visible = services.value.filter { s ->
        (group.intValue == 0 || s.optLong("groupId") == groups.value.getOrNull(group.intValue - 1)?.optLong("id")) &&
            groups.value.any { it.optLong("id") == s.optLong("groupId") } && s.str("serviceName").contains(search.value.trim())
    }
    val customerSection = ClInvoiceDraftItemContent(
        mobileInput, busy, newCustomer, customer, nameInput, customerQuery, customerPage, showCustomers, customerRows, newName, newMobile, newCode, newCodeTouched,
        context, deliveryDate, customerError, newDuplicate, customerMore, scope, error, api,
    )
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { TextButton(onClick = onClose, enabled = !busy.value) { Text("بازگشت به فهرست") } }
        item { with(customerSection) { invoke() } }
        item { ClInvoiceDraftGroupItem(groups, groupOpen, group, search)(this) }
        visible.forEach { s ->
            item(key = "service-" + s.optLong("id")) {
                OutlinedButton(onClick = ClInvoiceDraftAddServiceAction(s, lines, error), modifier = Modifier.fillMaxWidth(), enabled = !busy.value) {
                    Text("${s.str("serviceName")} ـ ${clMoney(s.str("price"))} ریال")
                }
            }
        }
        // Lines are keyed by their index, so removing a line shifts the keys of every line after
        // it.
        lines.value.forEachIndexed { id, line ->
            item(key = "line-$id") {
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Column {
                        ClInvoiceDraftColumn(id, line, quantityId, quantityText, lines, error, extraOpen, removeId, reduction, removeUnits, extraMap, policy, priceId, priceText, expanded, type, extras)
                    }
                }
            }
        }
        item { ClInvoiceDraftItem(subtotal, autoDiscount, total, eligible, zero, notes, lines, extraMap, discount, policy, confirmZero).invoke(this) }
        if (error.value.isNotBlank()) item { Text(error.value, color = MaterialTheme.colorScheme.error) }
        item {
            // The checks come before busy is set. On success the stored draft is removed and
            // pendingKey cleared before the callbacks, so the save effect cannot write the sent
            // draft back. The !! holds because clDraftProblem rejects a null customer.
            Button(onClick = {
                val problem = clDraftProblem(customer.value, lines.value, notes.value, discount.value, eligible, zero, confirmZero.value, type)
                if (problem != null) { error.value = problem; return@Button }
                busy.value = true
                error.value = ""
                scope.launch {
                    try {
                        val saved = api.submitInvoice(clInvoiceBody(customer.value!!, lines.value, notes.value, deliveryDate.value, discount.value, requestId.value, type, confirmZero.value))
                        pendingKey.value?.let { context.clDrafts().edit().remove(it).apply() }
                        pendingKey.value = null
                        onMessage("فاکتور ${saved.str("orderNumber")} ثبت شد.")
                        onSubmitted(saved)
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (failure: Exception) {
                        error.value = failure.message ?: "ثبت فاکتور ناموفق بود."
                    } finally {
                        busy.value = false
                    }
                }
            }, enabled = !busy.value, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = ClOrange)) { Text("ثبت فاکتور") }
        }
    }
    ClInvoiceDraftDialogs(lines, quantityId, quantityText, priceId, priceText, removeId, reduction, removeUnits, error)
}

/** The screen's own checks before sending; a message, or null when the draft can be sent. */
private fun clDraftProblem(customer: JSONObject?, lines: List<ClDraftLine>, notes: String, discount: String, eligible: BigDecimal, zero: Boolean, confirmZero: Boolean, type: Int): String? = when {
    // Checks run in this order, and only the first one that fails is reported.
    customer == null -> "مشتری را انتخاب کنید."
    lines.isEmpty() -> "حداقل یک خدمت به فاکتور اضافه کنید."
    // Colour and target names are capped at 100 characters, and piece notes and invoice notes at
    // 1000.
    lines.any { line -> line.pieces.any { it.color.length > 100 || it.target.length > 100 } } -> "نام رنگ حداکثر ۱۰۰ نویسه است."
    lines.any { line -> line.pieces.any { it.notes.length > 1000 } } || notes.length > 1000 -> "تذکرات حداکثر ۱۰۰۰ نویسه است."
    // Dye invoices, type 2, need a target on every piece.
    type == 2 && lines.any { line -> line.pieces.any { it.target.isBlank() } } -> "خدمت هدف هر قلم رنگرزی را وارد کنید."
    // With eligible at 180000, a typed discount of 180001 is refused and 180000 passes.
    clDec(discount) > eligible -> "تخفیف فاکتور بیش از حد مجاز است."
    zero && !confirmZero -> "ثبت خدمت بدون تعرفه را تأیید کنید."
    else -> null
}

/**
 * deliveryDate is sent as JSON null when blank, and unitPrice is JSON null unless the line has an
 * override. Piece fields are renamed for the request: color becomes colorName, target becomes
 * targetColorName, and extras become extraIds.
 */
private fun clInvoiceBody(customer: JSONObject, lines: List<ClDraftLine>, notes: String, deliveryDate: String, discount: String, requestId: String, type: Int, confirmZero: Boolean) =
    JSONObject().put("clientRequestId", requestId).put("invoiceType", type).put("customerId", customer.optLong("id")).put("notes", notes)
        .put("deliveryDate", deliveryDate.ifBlank { JSONObject.NULL }).put("discountAmount", clDec(discount)).put("confirmZeroPrice", confirmZero)
        .put("lines", JSONArray(lines.map { line ->
            JSONObject().put("serviceId", line.service.optLong("id")).put("quantity", line.quantity).put("unitPrice", line.overridePrice?.let(::clDec) ?: JSONObject.NULL)
                .put("pieces", JSONArray(line.pieces.map { p -> JSONObject().put("colorName", p.color).put("targetColorName", p.target).put("notes", p.notes).put("extraIds", JSONArray(p.extras.toList())) }))
        }))

/** The quantity, price, removal and reduction dialogs of the draft's lines. */
@Composable
private fun ClInvoiceDraftDialogs(
    lines: MutableState<List<ClDraftLine>>, quantityId: MutableIntState, quantityText: MutableState<String>, priceId: MutableIntState, priceText: MutableState<String>,
    removeId: MutableIntState, reduction: MutableState<Pair<Int, Int>?>, removeUnits: MutableState<Set<Int>>, error: MutableState<String>,
) {
    // Input is reduced to at most three digits. A value outside 1..999, such as 0, only sets the
    // error, and the dialog closes either way.
    if (quantityId.intValue >= 0) AlertDialog(
        onDismissRequest = { quantityId.intValue = -1 },
        text = { OutlinedTextField(quantityText.value, { quantityText.value = clDigits(it).filter(Char::isDigit).take(3) }, label = { Text("تعداد") }, singleLine = true) },
        confirmButton = {
            TextButton(onClick = {
                val quantity = quantityText.value.toIntOrNull()
                if (quantity == null || quantity !in 1..999) error.value = "تعداد معتبر نیست."
                else lines.editLine(quantityId.intValue) { it.withQuantity(quantity) }
                quantityId.intValue = -1
            }) { Text("تایید") }
        },
    )
    // Confirming stores the typed text as the line's override. A blank entry clears it, so the
    // service price applies again.
    if (priceId.intValue >= 0) AlertDialog(
        onDismissRequest = { priceId.intValue = -1 },
        text = { EvtaliaMoneyTextField(priceText.value, { priceText.value = it }, "قیمت واحد (ریال)") },
        confirmButton = { TextButton(onClick = { lines.editLine(priceId.intValue) { it.copy(overridePrice = priceText.value.ifBlank { null }) }; priceId.intValue = -1 }) { Text("تایید") } },
    )
    // Removes the line at that position, and every later line moves up one index.
    if (removeId.intValue >= 0) AlertDialog(
        onDismissRequest = { removeId.intValue = -1 },
        text = { Text("این خدمت از فاکتور حذف شود؟") },
        confirmButton = { TextButton(onClick = { lines.value = lines.value.filterIndexed { index, _ -> index != removeId.intValue }; removeId.intValue = -1 }) { Text("حذف") } },
        dismissButton = { TextButton(onClick = { removeId.intValue = -1 }) { Text("انصراف") } },
    )
    // drop is how many pieces must be picked: the current pieces minus what the new quantity
    // keeps, which is 1 for a countAsSingleItem service. Reducing four pieces to 3 needs exactly
    // one pick, and confirm stays disabled until the count matches. A line gone from the list
    // gives drop 0 and no toggles.
    reduction.value?.let { (id, quantity) ->
        val line = lines.value.getOrNull(id)
        val drop = line?.let { it.pieces.size - if (it.service.optBoolean("countAsSingleItem")) 1 else quantity } ?: 0
        AlertDialog(
            onDismissRequest = { reduction.value = null },
            title = { Text("قلم حذف‌شونده را انتخاب کنید") },
            text = {
                Column {
                    // Each piece is labelled with the service name, its number counted from 1 and
                    // its colour.
                    line?.pieces?.forEachIndexed { j, p ->
                        ClToggle("${line.service.str("serviceName")} ${j + 1} ${p.color}", j in removeUnits.value) { on -> removeUnits.value = if (on) removeUnits.value + j else removeUnits.value - j }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    lines.editLine(id) { it.copy(quantity = quantity, pieces = it.pieces.filterIndexed { j, _ -> j !in removeUnits.value }) }
                    reduction.value = null
                }, enabled = removeUnits.value.size == drop) { Text("تایید") }
            },
            dismissButton = { TextButton(onClick = { reduction.value = null }) { Text("انصراف") } },
        )
    }
}

