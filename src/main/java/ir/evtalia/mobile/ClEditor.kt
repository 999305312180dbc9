/*
 * The cloud-laundry record editor and list: ClEditor holds the form state that saveClEntity and
 * the ClEditor*Item pieces share and saves one record of a path; ClSection lists, searches and
 * pages a path through ClApi.page and opens the editor for a new or a chosen record.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The form fields of each record path. */
internal fun clFields(resource: String): List<ClField> = when (resource) {
    "customers" -> listOf(ClField("fullName", "نام مشتری", 100, true), ClField("mobile", "شماره همراه", 11, true), ClField("address", "آدرس", 300))
    "service-groups" -> listOf(ClField("groupName", "نام گروه", 100, true), ClField("displayOrder", "ترتیب نمایش", 4))
    "services" -> listOf(
        ClField("serviceName", "نام خدمت", 100, true), ClField("price", "قیمت (ریال)", 19, true), ClField("displayOrder", "ترتیب نمایش", 4),
        ClField("labelCount", "تعداد برچسب", 3), ClField("coverCount", "تعداد کاور", 3), ClField("discountPercent", "درصد تخفیف", 6),
    )
    "holidays" -> listOf(ClField("holidayDate", "تاریخ تعطیل", 10, true), ClField("title", "عنوان", 100))
    "colors" -> listOf(ClField("colorName", "نام رنگ", 50, true))
    "fixed-notes" -> listOf(ClField("noteText", "متن یادداشت", 200, true))
    "settings" -> listOf(ClField("laundryName", "نام مجموعه", 100, true), ClField("phone", "تلفن", 20), ClField("address", "آدرس", 300), ClField("defaultDeliveryDays", "روزهای تحویل پیش‌فرض", 3))
    else -> emptyList()
}

/**
 * A checkbox row that toggles as one piece. The Row carries toggleable with the checkbox role, so
 * a tap anywhere on it, label included, calls onCheckedChange with the negated value. When enabled
 * is false, the row and the box are both inert.
 */
@Composable
internal fun ClToggle(label: String, checked: Boolean, enabled: Boolean = true, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.toggleable(checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange), verticalAlignment = Alignment.CenterVertically) {
        // The null handler keeps the box from taking taps itself. The row's toggleable is then the
        // only click target, and each tap fires one change.
        Checkbox(checked = checked, onCheckedChange = null, enabled = enabled)
        Text(label, fontSize = 13.sp)
    }
}

/**
 * Shows "save changes" for an existing record and for settings, which are always updated, and
 * "register" for a new record. While busy, the saving text replaces both.
 */
@Composable
internal fun ClEditorSaveLabel(update: Boolean, path: String, busy: Boolean) =
    Text(if (busy) "در حال ذخیره…" else if (update || path == "settings") "ذخیره تغییرات" else "ثبت")

/**
 * rapid picks the "finish" wording over "cancel". ClEditor always passes false.
 */
@Composable
internal fun ClEditorCancelLabel(rapid: Boolean) = Text(if (rapid) "پایان" else "انصراف")

/** The chosen group's name on the service editor's group button. */
internal class ClEditorGroupButtonContent(private val groups: List<JSONObject>, private val group: MutableState<Int>) {
    // Takes the RowScope as a parameter so a button's content lambda can call it. The text is the
    // name of the group whose id equals the chosen id. An id that matches no group falls back to
    // the "choose group" prompt.
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(groups.firstOrNull { it.optInt("id") == group.value }?.str("groupName") ?: "انتخاب گروه", maxLines = 1)
    }
}

/** The service editor's group menu; choosing a group reloads its catalog unless the order was typed. */
internal class ClEditorGroupMenuContent(
    private val groups: List<JSONObject>,
    private val group: MutableState<Int>,
    private val orderTouched: MutableState<Boolean>,
    private val catalogLoading: MutableState<Boolean>,
    private val catalog: MutableState<List<JSONObject>>,
    private val expanded: MutableState<Boolean>,
) {
    /**
     * Each choice sets the group id and closes the menu. Only when the display order was not typed
     * by hand does it also empty the catalog and raise catalogLoading. In ClEditor that flag
     * disables Save until the group-keyed effect has reloaded the list and refilled displayOrder.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        groups.forEach { choice ->
            DropdownMenuItem(text = { Text(choice.str("groupName")) }, onClick = {
                group.value = choice.optInt("id")
                expanded.value = false
                if (!orderTouched.value) {
                    catalog.value = emptyList()
                    catalogLoading.value = true
                }
            })
        }
    }
}

/**
 * Edits one record of resource. item is the row being edited, or an empty object for a new record.
 * Form text lives in values, keyed by field key, and switches and choices live in separate states.
 * On Save, all of them go to saveClEntity together with the busy, error and duplicate states.
 * choices are the service groups offered on the services form.
 */
@Composable
internal fun ClEditor(api: ClApi, resource: String, item: JSONObject, choices: List<JSONObject>, onCancel: () -> Unit, onSaved: () -> Unit) {
    // The fields are recomputed only when resource changes. nameKey is the key of each resource's
    // first listed field.
    val fields = remember(resource) { clFields(resource) }
    val nameKey = fields.first().key
    // optLong reads 0 when the item has no id, which is how a new record is told apart from an
    // existing one.
    val id = item.optLong("id")
    // The settings are one record, always edited.
    val update = id > 0 || resource == "settings"
    val scope = rememberCoroutineScope()
    // The map starts empty. Any field with no entry shows as an empty box until the effects below
    // fill it.
    val values = remember { mutableStateMapOf<String, String>() }
    val error = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf<JSONObject?>(item) }
    val receipt = remember { mutableStateOf(item.optBoolean("sendReceiptSms")) }
    val ready = remember { mutableStateOf(item.optBoolean("sendReadySms")) }
    val delivery = remember { mutableStateOf(item.optBoolean("sendDeliverySms")) }
    // A new record starts active. The switches below start off.
    val active = remember { mutableStateOf(true) }
    val group = remember { mutableStateOf(item.optInt("groupId")) }
    val singlePiece = remember { mutableStateOf(false) }
    val excludeDiscount = remember { mutableStateOf(false) }
    val subscriptionCode = remember { mutableStateOf("") }
    // 1 is a plain service group and 2 a dye group. The service-groups switch flips between the
    // two.
    val invoiceType = remember { mutableIntStateOf(1) }
    // Turns true once the user types a display order. After that, neither the order effect nor the
    // group menu overwrites the typed value.
    val orderTouched = remember { mutableStateOf(false) }
    val catalogLoading = remember { mutableStateOf(false) }
    // Both counters are handed to saveClEntity. catalogReload is also a key of the order effect,
    // so any change to it reruns that effect.
    val catalogReload = remember { mutableIntStateOf(0) }
    val focusAfterSave = remember { mutableIntStateOf(0) }
    // A non-null body opens the duplicate dialog. Its confirm button resends exactly that body.
    val duplicateBody = remember { mutableStateOf<JSONObject?>(null) }
    val duplicateMessage = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val expanded = remember { mutableStateOf(false) }
    val catalog = remember { mutableStateOf(emptyList<JSONObject>()) }
    // Keyed on item, so opening a different record runs this effect again. For services the three
    // count defaults are written first. For an update the load action runs after them, so any
    // value it writes for those keys wins. A new customer fetches the next customer code; a
    // failure leaves the code blank.
    LaunchedEffect(item) {
        if (resource == "services") listOf("labelCount" to "1", "coverCount" to "1", "discountPercent" to "0").forEach { (key, value) -> values[key] = value }
        if (update) {
            ClEditorLoadRecordAction(item, fields, selected, values, active, singlePiece, excludeDiscount, invoiceType, orderTouched, error, focusAfterSave)()
        } else if (resource == "customers") {
            subscriptionCode.value = runCatching { api.nextCustomerCode() }.getOrDefault("")
        }
    }
    // New services and groups take the next display order of their list.
    LaunchedEffect(group.value, catalogReload.intValue) {
        if (update || resource !in setOf("services", "service-groups") || orderTouched.value) return@LaunchedEffect
        catalogLoading.value = true
        catalog.value = runCatching { api.allRows(resource, if (resource == "services") group.value else 0) }.getOrDefault(emptyList())
        values["displayOrder"] = clNextOrder(catalog.value)
        catalogLoading.value = false
    }
    // Shared by every layout. Price goes through the money field, and every other field through a
    // text box cut to field.max characters; for example, twelve pasted digits in the mobile field
    // keep the first 11. Only address wraps over several lines. Typing in displayOrder marks the
    // order as typed.
    val renderField: @Composable (ClField, Modifier) -> Unit = { field, modifier ->
        if (field.key == "price") {
            EvtaliaMoneyTextField(values[field.key].orEmpty(), { values[field.key] = it.take(field.max) }, field.label, modifier, !busy.value)
        } else {
            OutlinedTextField(
                values[field.key].orEmpty(),
                { values[field.key] = it.take(field.max); if (field.key == "displayOrder") orderTouched.value = true },
                modifier, enabled = !busy.value, label = { Text(field.label) }, singleLine = field.key != "address",
            )
        }
    }
    // Services get their own layout built from the ClEditor* items, which share these states.
    // Every other resource lists its fields in order, with its extra controls after them.
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (resource == "services") {
            item { ClEditorActionsItem(update, busy, expanded, choices, group, orderTouched, catalogLoading, catalog)(this) }
            item { ClEditorServiceNameItem(renderField, fields)(this) }
            item { ClEditorPriceItem(renderField, fields).invoke(this) }
            item { ClEditorWeightRowOrderLabels(renderField, fields).invoke(this) }
            item { ClEditorWeightRowCoverDiscount(renderField, fields).invoke(this) }
            item { with(ClEditorToggleItem(singlePiece, busy)) { invoke() } }
            item { with(ClEditorRowItem(excludeDiscount, busy, active)) { invoke() } }
        } else {
            fields.forEach { field -> item { renderField(field, Modifier.fillMaxWidth()) } }
            // Asked only for a new customer. Input passes through clDigits, is stripped of any
            // non-digit and is cut to 19 characters.
            if (resource == "customers" && !update) item {
                OutlinedTextField(subscriptionCode.value, { subscriptionCode.value = clDigits(it).filter(Char::isDigit).take(19) }, Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("کد اشتراک") }, singleLine = true)
            }
            // The switch is on for invoiceType 2 and off for 1.
            if (resource == "service-groups") item { ClToggle("گروه رنگرزی", invoiceType.intValue == 2, !busy.value) { invoiceType.intValue = if (it) 2 else 1 } }
            // Settings carry the three SMS switches in one list item and have no active switch.
            // Every other resource gets the active switch instead.
            if (resource == "settings") item {
                ClToggle("پیامک پذیرش", receipt.value, !busy.value) { receipt.value = it }
                ClToggle("پیامک آماده بودن", ready.value, !busy.value) { ready.value = it }
                ClToggle("پیامک تحویل", delivery.value, !busy.value) { delivery.value = it }
            } else item { ClToggle("فعال", active.value, !busy.value) { active.value = it } }
        }
        error.value?.let { message -> item { Text(message, color = MaterialTheme.colorScheme.error) } }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The busy check and flag come before the launch, so a quick second tap cannot
                // start a second save. The button also stays disabled while the catalog loads, so
                // Save cannot run while displayOrder is still being computed.
                Button(onClick = {
                    if (busy.value) return@Button
                    busy.value = true
                    scope.launch {
                        // Every argument is positional, so their order has to match saveClEntity's
                        // parameter list exactly.
                        saveClEntity(
                            fields, values, update, resource, api, id, false, nameKey, { onSaved() }, error, selected, receipt, ready, delivery, active, group,
                            singlePiece, excludeDiscount, subscriptionCode, invoiceType, orderTouched, catalogLoading, catalogReload, focusAfterSave,
                            duplicateBody, duplicateMessage, busy,
                        )
                    }
                }, enabled = !busy.value && !catalogLoading.value, colors = ButtonDefaults.buttonColors(containerColor = ClNavy)) { ClEditorSaveLabel(update, resource, busy.value) }
                // Settings get no cancel button, so this editor offers no way back from them.
                if (resource != "settings") TextButton(onClick = onCancel, enabled = !busy.value) { ClEditorCancelLabel(false) }
            }
        }
    }
    // Confirming resends the stored body as a new record with allowDuplicate set, whatever update
    // was. Dismissing only clears the dialog. Cancellation is rethrown so the coroutine stops with
    // the screen; any other failure goes to error, and busy is cleared in every case.
    duplicateBody.value?.let { body ->
        AlertDialog(
            onDismissRequest = { duplicateBody.value = null },
            text = { Text(duplicateMessage.value) },
            confirmButton = {
                TextButton(onClick = {
                    duplicateBody.value = null
                    busy.value = true
                    scope.launch {
                        try {
                            api.save(resource, body, update = false, allowDuplicate = true)
                            onSaved()
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (failure: Exception) {
                            error.value = failure.message ?: "خطا در ذخیره"
                        } finally {
                            busy.value = false
                        }
                    }
                }) { Text("ثبت جداگانه") }
            },
            dismissButton = { TextButton(onClick = { duplicateBody.value = null }) { Text("انصراف") } },
        )
    }
}

/** One line of a record list. */
private fun clRowText(resource: String, r: JSONObject): String {
    // Customers, services and holidays have their own formats. Any other resource shows the value
    // of its first form field, or the "name" key when it has no fields. A service priced 150000
    // reads as its name, then clMoney of 150000, then "rial".
    val text = when (resource) {
        "customers" -> "${r.str("fullName")} | ${r.str("mobile")} | کد ${r.str("customerCode")}"
        "services" -> "${r.str("serviceName")} ـ ${clMoney(r.str("price"))} ریال"
        "holidays" -> "${r.str("holidayDate")} ${r.str("title")}"
        else -> r.str(clFields(resource).firstOrNull()?.key ?: "name")
    }
    // A row without isActive counts as active. Only an explicit false adds the "inactive" suffix.
    return if (r.optBoolean("isActive", true)) text else "$text (غیرفعال)"
}

/**
 * Lists one resource a page at a time. While editing is non-null, the editor replaces the list
 * completely. Saving clears editing, bumps reload so the current page is fetched again and calls
 * onSaved; cancelling only clears editing. canCreate hides the add button and canEdit turns off
 * row clicks.
 */
@Composable
internal fun ClSection(api: ClApi, resource: String, onSaved: () -> Unit, canCreate: Boolean = true, canEdit: Boolean = true) {
    var query by remember { mutableStateOf("") }
    var page by remember { mutableIntStateOf(1) }
    var items by remember { mutableStateOf(emptyList<JSONObject>()) }
    var hasMore by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf<JSONObject?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    var groups by remember { mutableStateOf(emptyList<JSONObject>()) }
    // Reruns whenever query, page or reload changes. Each run clears the previous error, and a
    // failure keeps the old items on screen. Only services also fetch the group list, which
    // becomes the editor's choices.
    LaunchedEffect(query, page, reload) {
        error = null
        try {
            val result = api.page(resource, page, query)
            items = clObjects(result.optJSONArray("items"))
            hasMore = result.optBoolean("hasMore")
            if (resource == "services") groups = api.groups()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            error = failure.message ?: "دریافت فهرست ناموفق بود."
        }
    }
    // editing is copied into a local val because a delegated property cannot be smart-cast to
    // non-null.
    val record = editing
    if (record != null) {
        ClEditor(api, resource, record, groups, onCancel = { editing = null }, onSaved = { editing = null; reload++; onSaved() })
        return
    }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            // Every keystroke resets page to 1, so a new search always starts from the first page.
            OutlinedTextField(query, { query = it; page = 1 }, Modifier.fillMaxWidth(), label = { Text("جستجو") }, singleLine = true)
        }
        // A new record is an empty JSONObject, whose id reads 0 in ClEditor.
        if (canCreate) item { Button(onClick = { editing = JSONObject() }, colors = ButtonDefaults.buttonColors(containerColor = ClOrange)) { Text("افزودن") } }
        error?.let { message -> item { Text(message, color = MaterialTheme.colorScheme.error) } }
        // Shown only when the load did not fail, so an error message is never followed by "nothing
        // found".
        if (items.isEmpty() && error == null) item { Text("موردی یافت نشد.", color = Color.Gray) }
        items.forEach { row ->
            item(key = row.optLong("id")) {
                Card(Modifier.fillMaxWidth().clickable(enabled = canEdit) { editing = row }) {
                    Text(clRowText(resource, row), Modifier.padding(12.dp), color = ClNavy, fontWeight = FontWeight.Medium)
                }
            }
        }
        // The paging row appears only when some other page exists. "Previous" is disabled on page
        // 1, and "next" is disabled when the server reported no more rows.
        if (page > 1 || hasMore) item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { page-- }, enabled = page > 1) { Text("صفحه قبل") }
                OutlinedButton(onClick = { page++ }, enabled = hasMore) { Text("صفحه بعد") }
            }
        }
    }
}
