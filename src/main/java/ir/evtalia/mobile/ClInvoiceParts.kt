/*
 * The small pieces that the cloud invoice and work screens call: garment icon, colour and
 * fixed-note choices, payment badge and financial summary, the piece actions and labels of
 * ClInvoiceLineContent, and the ready actions of ClWorkOutlinedCardContent.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** A round badge with the garment's first letter. */
@Composable
internal fun ClGarmentIcon(serviceName: String, modifier: Modifier) {
    // A light round surface that the caller's modifier sizes; the letter is centred inside it.
    Surface(modifier, CircleShape, color = Color(0xFFEFF3F8)) {
        // take(1) keeps only the first character, and a blank result becomes the question-mark
        // placeholder. For example, an empty name or a name that starts with a space both show
        // "؟".
        Box(contentAlignment = Alignment.Center) { Text(serviceName.take(1).ifBlank { "؟" }, color = ClNavy, fontWeight = FontWeight.Bold) }
    }
}

/** The colours offered when no policy is loaded. */
internal val clColorOptions = listOf("سفید", "مشکی", "سرمه‌ای", "طوسی", "کرم")

/** The laundry's configured colours (its colour list), or the default ones when it has none. */
internal fun clConfiguredColors(policy: JSONObject?): List<String> =
    clStrings(policy?.optJSONArray("colors")).filter { it.isNotBlank() }.ifEmpty { clColorOptions }

/**
 * Shows one chip per colour and marks the current one with a tick. Clicking any chip reports that
 * colour through onPick, including the one already chosen, so this composable never clears a
 * choice itself.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ClColorChoices(current: String, colors: List<String>, onPick: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        colors.forEach { color -> AssistChip(onClick = { onPick(color) }, label = { Text(if (color == current) "✓ $color" else color, fontSize = 11.sp) }) }
    }
}

/** The laundry's fixed notes; picking one appends it to the notes. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ClFixedNotePicker(policy: JSONObject?, notes: String, onPick: (String) -> Unit) {
    // Only the policy's fixedNotes array feeds this picker; there is no default list like the one
    // the colour choices have.
    val fixed = clStrings(policy?.optJSONArray("fixedNotes"))
    // With no policy or no fixed notes, nothing is drawn, so no empty row takes up space.
    if (fixed.isEmpty()) return
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The new note is joined with a Persian comma: notes "a" plus pick "b" gives "a، b". A
        // blank note field takes the pick alone. Duplicates are not checked, so picking the same
        // note twice appends it twice.
        fixed.forEach { note -> AssistChip(onClick = { onPick(if (notes.isBlank()) note else "$notes، $note") }, label = { Text(note, fontSize = 11.sp) }) }
    }
}

/** The colour key and label of an invoice's payment status (0 unpaid, 1 partly paid, 2 paid). */
internal fun clInvoicePaymentBadge(status: Int): Pair<Int, String> = when (status) {
    // The key is the status itself for 0 to 2. Any other value, such as -1 or 5, falls to the
    // unpaid key and label.
    2 -> 2 to "تسویه شده"
    1 -> 1 to "پرداخت جزئی"
    else -> 0 to "پرداخت نشده"
}

/**
 * Turns a badge key from clInvoicePaymentBadge into a colour: 2 green, 1 ClOrange, and any other
 * key red.
 */
internal fun clBadgeColor(key: Int): Color = when (key) { 2 -> Color(0xFF237B49); 1 -> ClOrange; else -> Color(0xFFB63D3D) }

/** The line about the sales invoice that this order was received under, when it has one. */
internal fun salesInvoiceLabel(number: String): String? = number.takeIf { it.isNotBlank() && it != "null" }?.let { "فاکتور فروش: $it" }

/**
 * toPlainString avoids exponent notation, so a value stored as 1E+3 reaches clFormatNumber as
 * "1000".
 */
internal fun clInvoiceAmount(amount: BigDecimal): String = clFormatNumber(amount.toPlainString())

/**
 * Shows the amounts exactly as passed in; the total is not worked out from the other three here.
 */
@Composable
internal fun ClFinancialSummary(main: BigDecimal, extras: BigDecimal, discount: BigDecimal, total: BigDecimal) {
    Column(Modifier.fillMaxWidth()) {
        // The rows keep this fixed order, with the invoice total always last.
        listOf("جمع خدمات" to main, "خدمات جانبی" to extras, "تخفیف" to discount, "مبلغ فاکتور" to total).forEach { (label, amount) ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(label, fontSize = 12.sp)
                // Only the row whose label matches the total's label is bold, so renaming that
                // label in one place but not the other drops the bold.
                Text("${clInvoiceAmount(amount)} ریال", fontSize = 12.sp, fontWeight = if (label == "مبلغ فاکتور") FontWeight.Bold else FontWeight.Normal)
            }
        }
    }
}

/**
 * Arguments follow ButtonColors' order: container, content, disabled container, disabled content.
 * done wins over partly, so done with partly gives green, partly alone gives orange, and neither
 * gives red. Disabled buttons are always grey.
 */
internal fun clReadyColors(done: Boolean, partly: Boolean = false): ButtonColors =
    ButtonColors(if (done) Color(0xFFE6F4EA) else if (partly) Color(0xFFFFF0DD) else Color(0xFFFDECEC), ClNavy, Color(0xFFEEEEEE), Color.Gray)

internal fun extraLabel(extra: JSONObject): String = extra.str("serviceName")

// ---- ClInvoiceLineContent's piece actions: each sets the status action (target status, pieces) ----

internal fun ToggleExpanded(line: JSONObject, expandedId: MutableState<String>) {
    // Only one id is held, so opening one line closes any other. Pressing the open line again
    // stores an empty string, which closes it.
    expandedId.value = if (expandedId.value == line.str("id")) "" else line.str("id")
}

/**
 * When the line is closed, the label shows how many pieces it has, for example "اقلام (3)".
 */
@Composable
internal fun ToggleLabel(line: JSONObject, expandedId: MutableState<String>) =
    Text(if (expandedId.value == line.str("id")) "بستن اقلام" else "اقلام (${clObjects(line.optJSONArray("pieces")).size})")

/** Cancels a piece that is still in work (status 3). */
internal fun PieceCancelAction(piece: JSONObject, statusAction: MutableState<Pair<Int, List<JSONObject>>?>) { statusAction.value = 3 to listOf(piece) }
/**
 * Each action builds the matching ClInvoice helper for this piece and shared state and invokes it
 * at once.
 */
internal fun PieceDirectDeliverAction(piece: JSONObject, statusAction: MutableState<Pair<Int, List<JSONObject>>?>) = ClInvoiceDirectDeliverAction(piece, statusAction)()
internal fun PieceDeliverAction(piece: JSONObject, statusAction: MutableState<Pair<Int, List<JSONObject>>?>) = ClInvoiceReadyDeliverAction(piece, statusAction)()
internal fun PieceReadyUndoAction(piece: JSONObject, statusAction: MutableState<Pair<Int, List<JSONObject>>?>) = ClInvoiceReadyUndoAction(piece, statusAction)()
internal fun PieceDeliveryUndoAction(piece: JSONObject, statusAction: MutableState<Pair<Int, List<JSONObject>>?>) = ClInvoiceDeliveryUndoAction(piece, statusAction)()
internal fun PieceEditAction(piece: JSONObject, editing: MutableState<JSONObject?>, color: MutableState<String>, target: MutableState<String>, notes: MutableState<String>) =
    ClInvoicePieceEdit(piece, editing, color, target, notes)()

/**
 * Fixed button and field captions that the piece actions and edit form share.
 */
@Composable internal fun CancelLabel() = Text("ابطال")
@Composable internal fun DirectDeliverLabel() = Text("تحویل مستقیم")
@Composable internal fun DeliverLabel() = Text("تحویل")
@Composable internal fun ReadyUndoLabel() = Text("لغو آماده")
@Composable internal fun DeliveryUndoLabel() = Text("لغو تحویل")
@Composable internal fun PieceEditLabel() = Text("ویرایش قلم")
@Composable internal fun ColorLabel() = Text("رنگ")
@Composable internal fun TargetLabel() = Text("رنگ مقصد")
@Composable internal fun NotesLabel() = Text("یادداشت")
@Composable internal fun OrderSaveLabel() = Text("ذخیره قلم")
@Composable internal fun EditCancelLabel() = Text("انصراف")

/**
 * Typed and chosen colours go through different helpers, ClInvoiceColorLimit and
 * ClInvoiceColorInput.
 */
internal fun ColorTyped(color: MutableState<String>, text: String) = ClInvoiceColorLimit(color)(text)
internal fun ColorChosen(color: MutableState<String>, text: String) = ClInvoiceColorInput(color)(text)
internal fun TargetTyped(target: MutableState<String>, text: String) = ClInvoiceTargetLimit(target)(text)
internal fun NotesTyped(notes: MutableState<String>, text: String) = ClInvoiceNotesLimit(notes)(text)
/**
 * A picked fixed note goes through the same ClInvoiceNotesLimit as typed notes, so it is handled
 * like typed text.
 */
internal fun NoteChosen(notes: MutableState<String>, text: String) = ClInvoiceNotesLimit(notes)(text)
internal fun CloseEdit(editing: MutableState<JSONObject?>) = ClInvoiceEditingClear(editing)()

/**
 * The error state is wrapped in a ForwardedState with its current value, and its setter turns a
 * null into an empty string.
 */
internal fun SaveEdit(
    scope: CoroutineScope, api: ClApi, inv: JSONObject, piece: JSONObject, onMessage: (String) -> Unit, busy: MutableState<Boolean>, error: MutableState<String>,
    editColor: MutableState<String>, editTarget: MutableState<String>, editNotes: MutableState<String>, detail: MutableState<JSONObject?>, editing: MutableState<JSONObject?>,
) = ClInvoicePieceSaveLauncher(scope, api, inv, piece, onMessage, busy, ForwardedState(error.value) { error.value = it.orEmpty() }, editColor, editTarget, editNotes, detail, editing)()

/** Sends a status change of pieces of the open invoice and shows the invoice that comes back. */
internal suspend fun clSendStatus(
    api: ClApi, invoiceId: Long, status: Int, pieces: List<JSONObject>, work: Boolean, type: Int,
    busy: MutableState<Boolean>, error: MutableState<String>, detail: MutableState<JSONObject?>, onMessage: (String) -> Unit,
) {
    // busy is set before the request and cleared in finally, so it falls back on success, failure
    // or cancellation.
    busy.value = true
    // Clears any earlier message so a stale error is not shown beside the new attempt.
    error.value = ""
    try {
        // Sends only piece ids, for example {"status":1,"pieceIds":[12,13]}. A piece without an id
        // gives 0 through optLong.
        val body = JSONObject().put("status", status).put("pieceIds", JSONArray(pieces.map { it.optLong("id") }))
        // The invoice returned by the server replaces the open detail, so the screen shows the
        // server's state rather than a local edit.
        detail.value = api.changeStatus(invoiceId, body, work, type)
        onMessage("وضعیت ${pieces.size} قلم ثبت شد.")
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so that a cancelled coroutine ends instead of showing as a
        // failed save.
        throw cancelled
    } catch (failure: Exception) {
        error.value = failure.message ?: "ثبت وضعیت ناموفق بود."
    } finally {
        busy.value = false
    }
}

// ---- ClWorkOutlinedCardContent's actions ----

/** Readies the line's pending pieces, or with none pending takes its ready pieces back. */
internal fun readyAction(
    pending: List<JSONObject>, pieces: List<JSONObject>, canReady: Boolean, canUndo: Boolean, scope: CoroutineScope, busy: MutableState<Boolean>,
    openId: MutableState<Long>, api: ClApi, onMessage: (String) -> Unit, error: MutableState<String>, detail: MutableState<JSONObject?>, rows: MutableState<List<JSONObject>>,
) {
    // When any piece is pending, the action only readies them, and only if canReady allows it;
    // there is no fallback to undo. With none pending, it sends status 0 for the pieces whose
    // status is 1, if canUndo allows it. Example: no pending pieces and piece statuses [1,0,1]
    // send the two ready pieces back to 0.
    val (status, chosen) = if (pending.isNotEmpty()) 1 to pending.takeIf { canReady } else 0 to pieces.filter { it.optInt("status") == 1 }.takeIf { canUndo }
    if (chosen.isNullOrEmpty()) return
    // openId is read when the coroutine runs. clUpdateRow follows clSendStatus whether it
    // succeeded or failed and uses whatever detail holds by then.
    scope.launch { clSendStatus(api, openId.value, status, chosen, true, 1, busy, error, detail, onMessage); clUpdateRow(rows, detail.value) }
}

/** Readies one piece in work, or takes one ready piece back. */
internal fun pieceAction(
    p: JSONObject, canReady: Boolean, canUndo: Boolean, scope: CoroutineScope, busy: MutableState<Boolean>, openId: MutableState<Long>, api: ClApi,
    onMessage: (String) -> Unit, error: MutableState<String>, detail: MutableState<JSONObject?>, rows: MutableState<List<JSONObject>>,
) {
    // Status 0 goes to 1. Any other status, not only 1, goes back to 0. Each direction needs its
    // permission, or status stays null.
    val status = if (p.optInt("status") == 0) 1.takeIf { canReady } else 0.takeIf { canUndo }
    status ?: return
    scope.launch { clSendStatus(api, openId.value, status, listOf(p), true, 1, busy, error, detail, onMessage); clUpdateRow(rows, detail.value) }
}

/**
 * Puts the invoice in place of every row with the same id. Rows without a match are kept, and a
 * null invoice leaves the list as it is.
 */
private fun clUpdateRow(rows: MutableState<List<JSONObject>>, invoice: JSONObject?) {
    invoice ?: return
    rows.value = rows.value.map { if (it.optLong("id") == invoice.optLong("id")) invoice else it }
}
