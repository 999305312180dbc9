/*
 * The cloud laundry's finance definitions (banks, their accounts and card readers) and its SMS
 * templates: each screen loads through ClApi, shows its records with the pieces beside it and
 * saves through clFinanceSave and saveSmsSettings.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Each pair is the value stored in a definition's kind field and sent in the save body, together
 * with its chip label. List order is chip order.
 */
private val clFinanceKinds = listOf("Bank" to "بانک", "Account" to "حساب بانکی", "Pos" to "کارتخوان")

/** The definitions that a record of this kind may hang under: banks for accounts, accounts for card readers. */
internal fun clFinanceParentRows(kind: MutableState<String>, data: MutableState<JSONObject?>): List<JSONObject> {
    // Banks have no parent, so they return an empty list at once. For other kinds, every loaded
    // definition of the parent kind is kept, inactive ones included.
    val parentKind = when (kind.value) { "Account" -> "Bank"; "Pos" -> "Account"; else -> return emptyList() }
    return clObjects(data.value?.optJSONArray("definitions")).filter { it.str("kind") == parentKind }
}

/**
 * Closes the form without clearing its fields; the "new definition" button resets them before
 * reopening it. With original cleared, the next save body carries no id or rowVer.
 */
internal fun clFinanceCancel(editing: MutableState<Boolean>, original: MutableState<JSONObject?>, error: MutableState<String>) {
    editing.value = false
    original.value = null
    error.value = ""
}

/** collectionsEnabled: the staff session's finance calls instead of the manager's. */
@Composable
internal fun ClFinanceScreen(api: ClApi, collectionsEnabled: Boolean, manage: Boolean, setBusy: (Boolean) -> Unit, onMessage: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // The chips change the kind only while the form is closed, so a record's kind cannot change in
    // the middle of an edit.
    val kind = remember { mutableStateOf("Bank") }
    // The whole loaded response: the definitions list, the blocked flag and its reason.
    // clFinanceSave receives this state too.
    val data = remember { mutableStateOf<JSONObject?>(null) }
    // The record being edited, or null for a new one. Its id and rowVer are added to the save
    // body.
    val original = remember { mutableStateOf<JSONObject?>(null) }
    // The chosen parent's id. Null fails the save check for accounts and card readers.
    val parent = remember { mutableStateOf<Long?>(null) }
    val name = remember { mutableStateOf("") }
    // Starts at "0", the opening balance a new definition begins with.
    val opening = remember { mutableStateOf("0") }
    val number = remember { mutableStateOf("") }
    val card = remember { mutableStateOf("") }
    val iban = remember { mutableStateOf("") }
    val terminal = remember { mutableStateOf("") }
    val psp = remember { mutableStateOf("") }
    val active = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // Keyed on Unit, so the effect is set up once and its dispose part runs when the screen leaves
    // composition.
    DisposableEffect(Unit) { ClFinanceBlockedDispose(setBusy) }
    // Runs once. With collectionsEnabled the staff call is used, otherwise the manager's
    // definitions path. A failure leaves data null and shows the message.
    LaunchedEffect(Unit) {
        try {
            data.value = if (collectionsEnabled) api.staffCall("finance") else api.get("finance/definitions")
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            error.value = failure.message ?: "دریافت تعاریف مالی ناموفق بود."
        }
    }
    // A laundry whose finance the backend has blocked shows why and offers no edits.
    val blocked = data.value?.optBoolean("blocked") == true
    // canManage gates the "new definition" button and is passed to every row card. A blocked
    // response therefore withholds those edits even from a manager.
    val canManage = manage && !blocked
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            clFinanceKinds.forEach { (key, label) ->
                FilterChip(selected = kind.value == key, onClick = { if (!editing.value) kind.value = key }, label = { Text(label) })
            }
        }
        // blocked is true only once data has loaded, so data is non-null here. A blank reason
        // falls back to the fixed message.
        if (blocked) Text(data.value.str("blockedReason").ifBlank { "ثبت تعاریف مالی برای این مجموعه مسدود است." }, color = MaterialTheme.colorScheme.error)
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
        // While editing, the form replaces the list. Which inputs show depends on kind, but every
        // input keeps its state and every one is sent in the body.
        if (editing.value) {
            OutlinedTextField(name.value, { name.value = it.take(100) }, Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("نام") }, singleLine = true)
            val parents = clFinanceParentRows(kind, data)
            if (kind.value != "Bank") {
                Text(if (kind.value == "Account") "بانک مرتبط" else "حساب مرتبط", color = ClNavy)
                // The toggles act as radio buttons: turning one on sets parent to its id, and
                // turning it off does nothing, so the chosen parent stays chosen.
                parents.forEach { row -> ClToggle(row.str("name"), parent.value == row.optLong("id"), !busy.value) { if (it) parent.value = row.optLong("id") } }
            }
            if (kind.value == "Account") {
                // Digit fields pass through clDigits and are cut to length: the account number to
                // 30, the card to 16 and the terminal to 20. The IBAN and the payment company are
                // only cut, to 26 and 50.
                OutlinedTextField(number.value, { number.value = clDigits(it).take(30) }, Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("شماره حساب") }, singleLine = true)
                OutlinedTextField(card.value, { card.value = clDigits(it).take(16) }, Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("شماره کارت") }, singleLine = true)
                OutlinedTextField(iban.value, { iban.value = it.take(26) }, Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("شماره شبا") }, singleLine = true)
                EvtaliaMoneyTextField(opening.value, { opening.value = it }, "موجودی اولیه (ریال)", Modifier.fillMaxWidth(), !busy.value)
            }
            if (kind.value == "Pos") {
                OutlinedTextField(terminal.value, { terminal.value = clDigits(it).take(20) }, Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("شماره پایانه") }, singleLine = true)
                OutlinedTextField(psp.value, { psp.value = it.take(50) }, Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("شرکت پرداخت") }, singleLine = true)
            }
            ClToggle("فعال", active.value, !busy.value) { active.value = it }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Checks run in order: a blank name first, then a missing parent for accounts and
                // card readers. The body always carries every field of every kind, with parentId
                // as JSON null for banks; an edit adds original's id and rowVer. busy and the
                // caller's setBusy go true before the launch, and setBusy(false) follows
                // clFinanceSave's return.
                Button(onClick = {
                    if (name.value.isBlank()) { error.value = "نام الزامی است."; return@Button }
                    if (kind.value != "Bank" && parent.value == null) { error.value = if (kind.value == "Account") "بانک مرتبط را انتخاب کنید." else "حساب مرتبط را انتخاب کنید."; return@Button }
                    val body = JSONObject().put("kind", kind.value).put("name", name.value.trim()).put("isActive", active.value)
                        .put("parentId", parent.value ?: JSONObject.NULL).put("openingBalance", clDec(opening.value)).put("accountNumber", number.value)
                        .put("cardNumber", card.value).put("ibanNumber", iban.value).put("terminalNumber", terminal.value).put("bankAccount", psp.value)
                    original.value?.let { body.put("id", it.optLong("id")).put("rowVer", it.str("rowVer")) }
                    busy.value = true
                    setBusy(true)
                    scope.launch { clFinanceSave(collectionsEnabled, api, body, onMessage, data, editing, original, error, busy); setBusy(false) }
                }, enabled = !busy.value, colors = ButtonDefaults.buttonColors(containerColor = ClNavy)) { Text("ذخیره") }
                TextButton(onClick = { clFinanceCancel(editing, original, error) }, enabled = !busy.value) { Text("انصراف") }
            }
        } else {
            // Starting a new definition resets every field and clears original, so no id is sent.
            // The form then opens for the current kind.
            if (canManage) Button(onClick = {
                original.value = null; parent.value = null; name.value = ""; opening.value = "0"; number.value = ""; card.value = ""
                iban.value = ""; terminal.value = ""; psp.value = ""; active.value = true; error.value = ""; editing.value = true
            }, colors = ButtonDefaults.buttonColors(containerColor = ClOrange)) { Text("تعریف جدید") }
            // Only definitions of the selected chip's kind are listed. Each card is handed
            // canManage and the form's states.
            clObjects(data.value?.optJSONArray("definitions")).filter { it.str("kind") == kind.value }.forEach { row ->
                Card(Modifier.fillMaxWidth()) {
                    ClFinanceCardColumn(row, canManage, kind, data, original, parent, name, opening, number, card, iban, terminal, psp, active, error, editing, busy)
                }
            }
        }
    }
}

/** The SMS templates' labels by event. */
internal val clSmsLabels = mapOf("InvoiceCreated" to "ثبت فاکتور", "InvoiceReady" to "آماده شدن سفارش", "InvoiceDelivered" to "تحویل سفارش")

/** Puts saved or loaded SMS settings into the screen's state. */
internal fun applySmsSettings(
    texts: MutableMap<String, TextFieldValue>,
    enabled: MutableMap<String, Boolean>,
    data: MutableState<JSONObject>,
    master: MutableState<Boolean>,
    response: JSONObject,
) {
    // The response replaces data, so the cards list whatever templates it holds. enabled and texts
    // are set per eventType, and the maps are never cleared, so an event missing from a response
    // keeps its earlier entries.
    data.value = response
    master.value = response.optBoolean("enabled")
    clObjects(response.optJSONArray("templates")).forEach { template ->
        val event = template.str("eventType")
        enabled[event] = template.optBoolean("enabled")
        texts[event] = TextFieldValue(template.str("text"))
    }
}

@Composable
internal fun ClSmsScreen(api: ClApi, onClose: () -> Unit, onBlocked: (Boolean) -> Unit, onMessage: (String) -> Unit) {
    // busy starts true, so every control stays disabled until the first load ends, whether it
    // succeeds or fails.
    val scope = rememberCoroutineScope()
    val texts = remember { mutableStateMapOf<String, TextFieldValue>() }
    val enabled = remember { mutableStateMapOf<String, Boolean>() }
    val data = remember { mutableStateOf(JSONObject()) }
    val master = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val open = remember { mutableStateOf("") }
    val history = remember { mutableStateOf(emptyList<JSONObject>()) }
    // Keyed on Unit, so the effect is created once and its dispose part runs when the screen
    // leaves composition.
    DisposableEffect(Unit) { ClFinanceBlockedDispose(onBlocked) }
    LaunchedEffect(Unit) {
        try {
            applySmsSettings(texts, enabled, data, master, api.get("sms-settings"))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            error.value = failure.message ?: "دریافت تنظیمات پیامک ناموفق بود."
        }
        // Cleared after both outcomes, so a failed load still unlocks the controls.
        busy.value = false
    }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { ClToggle("ارسال پیامک فعال باشد", master.value, !busy.value) { master.value = it } }
        // One card per template in data, keyed by eventType. A card whose text is not yet in texts
        // edits an empty value.
        clObjects(data.value.optJSONArray("templates")).forEach { template ->
            val key = template.str("eventType")
            item(key = key) {
                Card(Modifier.fillMaxWidth()) {
                    val value = texts[key] ?: TextFieldValue("")
                    val samples = template.optJSONObject("samples")
                    // Each listed variable in the text is replaced by its sample, or left as it is
                    // when the sample is blank or missing. For example, "Invoice {no}" with
                    // variables ["{no}"] and samples {"{no}": "1024"} previews as "Invoice 1024".
                    // Replacements follow the variables' list order.
                    val preview = clStrings(template.optJSONArray("variables")).fold(value.text) { text, variable -> text.replace(variable, samples?.optString(variable)?.ifBlank { null } ?: variable) }
                    ClSmsCardContent(key, value, template, preview, enabled, busy, open, texts)
                }
            }
        }
        error.value?.let { message -> item { Text(message, color = MaterialTheme.colorScheme.error) } }
        item {
            // onBlocked(true) goes before the launch and onBlocked(false) after saveSmsSettings
            // returns. data is passed twice: once as its current value and once as the state
            // itself.
            Button(onClick = {
                onBlocked(true)
                scope.launch { saveSmsSettings(data.value, api, onMessage, busy, error, enabled, texts, master, data); onBlocked(false) }
            }, enabled = !busy.value, colors = ButtonDefaults.buttonColors(containerColor = ClNavy)) { Text("ذخیره تنظیمات پیامک") }
        }
        // history is handed to SmsSyncItem, and the entries it holds are listed below.
        item { SmsSyncItem(scope, api, busy, error, history) }
        history.value.forEach { sent ->
            item {
                Column(Modifier.padding(vertical = 4.dp)) {
                    // Each sent message shows its mobile, time and status, with the text beneath.
                    Text("${sent.str("mobile")} | ${sent.str("sentAt")} | ${sent.str("status")}", color = ClNavy, fontWeight = FontWeight.Medium)
                    PreviewText(sent.str("text"))
                }
            }
        }
    }
}
