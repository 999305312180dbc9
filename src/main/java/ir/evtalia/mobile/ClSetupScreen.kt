/*
 * The cloud-laundry setup and option screens that the home opens: the standard service template
 * and the price list (ClSetupScreen), the laundry's settings and its holiday, colour and fixed-note
 * lists (ClOptionsScreen), and its staff with their permissions (ClStaffScreen).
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** "template": the standard services with their prices, applied at once; "prices": the services' prices. */
@Composable
internal fun ClSetupScreen(api: ClApi, mode: String, onClose: () -> Unit, onBlocked: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf(emptyList<JSONObject>()) }
    // Price text keyed by item id; only edited rows are sent, and an entry stays as typed until it
    // is saved.
    val edits = remember { mutableStateMapOf<Int, String>() }
    val busy = remember { mutableStateOf(false) }
    // True until the first load ends, whether it succeeded or failed; together with busy it
    // disables the save button.
    val loading = remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Runs once for the screen's life, handing onBlocked to ClFinanceBlockedDispose for its
    // disposal step.
    DisposableEffect(Unit) { ClFinanceBlockedDispose(onBlocked) }
    LaunchedEffect(mode) {
        try {
            // Template mode reads the "items" array of setup/template, and price mode reads every
            // service row through allRows.
            items.value = if (mode == "template") clObjects(api.get("setup/template").optJSONArray("items")) else api.allRows("services")
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            error = failure.message ?: "دریافت فهرست ناموفق بود."
        }
        // Reached after success or failure, but not after cancellation, since that is rethrown
        // above.
        loading.value = false
    }
    // Built from the items and edits; its Content(index) draws the item at that index in the list
    // below.
    val rows = ClSetupScreenItemContent(items.value, edits, busy, loading)
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item { Text(if (mode == "template") "فهرست استاندارد خدمات و قیمت پیشنهادی" else "قیمت خدمات", color = ClNavy, fontWeight = FontWeight.Bold) }
        items(items.value.size) { index -> with(rows) { Content(index) } }
        error?.let { message -> item { Text(message, color = MaterialTheme.colorScheme.error) } }
        item {
            // Marks the screen busy and blocked and clears the old error before the save starts.
            Button(onClick = {
                busy.value = true
                onBlocked(true)
                error = null
                scope.launch {
                    try {
                        val prices = JSONArray()
                        // Each edit becomes an {id, price} pair read by clDec, so "۱۲,۵۰۰" is sent
                        // as 12500 and text that is not a number is sent as 0.
                        edits.forEach { (id, price) -> prices.put(JSONObject().put("id", id).put("price", clDec(price))) }
                        // Template mode sends the pairs as "prices" with update false; price mode
                        // sends them as "items" with update true.
                        if (mode == "template") api.save("setup/template", JSONObject().put("prices", prices), update = false)
                        else api.save("services/prices", JSONObject().put("items", prices), update = true)
                        // Unblocked before closing; the finally block unblocks again on every
                        // path, including failure.
                        onBlocked(false)
                        onClose()
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (failure: Exception) {
                        error = failure.message ?: "ذخیره ناموفق بود."
                    } finally {
                        busy.value = false
                        onBlocked(false)
                    }
                }
            }, enabled = !busy.value && !loading.value && (mode == "template" || edits.isNotEmpty()), colors = ButtonDefaults.buttonColors(containerColor = ClOrange)) {
                Text(if (mode == "template") "اعمال فهرست استاندارد" else "ذخیره قیمت‌ها")
            }
        }
    }
}

/** "settings" edits the laundry's settings; the other modes list their records. */
@Composable
internal fun ClOptionsScreen(api: ClApi, mode: String, onClose: () -> Unit, onBlocked: (Boolean) -> Unit, onMessage: (String) -> Unit) {
    // Every mode other than settings is handed to ClSection, which gets a callback that reports
    // "saved"; the rest of the screen is skipped.
    if (mode != "settings") {
        ClSection(api, mode, { onMessage("ذخیره شد") })
        return
    }
    var settings by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    // Keyed by reload, so the settings are fetched again after each save.
    LaunchedEffect(reload) {
        try {
            settings = api.get("settings")
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            error = failure.message ?: "دریافت تنظیمات ناموفق بود."
        }
    }
    // The receipt printer is set up beside the settings, on this device.
    var printer by remember { mutableStateOf(false) }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        FilterChip(selected = !printer, onClick = { printer = false }, label = { Text("تنظیمات مجموعه") })
        FilterChip(selected = printer, onClick = { printer = true }, label = { Text("چاپگر فیش") })
    }
    if (printer) {
        // The printer tab shows this device's printer and print layout settings instead of the
        // laundry settings.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            LaundryPrinterSettings(api.code)
            LaundryPrintLayoutSettings(api)
        }
        return
    }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    settings?.let { current ->
        androidx.compose.runtime.key(current.str("rowVer")) {
            ClEditor(api, "settings", current, emptyList(), onCancel = onClose, onSaved = { onMessage("تنظیمات ذخیره شد."); reload++ })
        }
    }
}

/** The permissions a staff member can be given, with their labels. */
internal val clStaffPermissions = listOf(
    "customers.view" to "مشاهده مشتریان", "customers.create" to "ثبت مشتری", "customers.edit" to "ویرایش مشتری",
    "invoices.view" to "مشاهده فاکتورها", "invoices.deliver" to "تحویل سفارش", "invoices.delivery-undo" to "لغو تحویل",
    "work.view" to "کارهای در جریان", "work.ready" to "ثبت آماده شدن", "work.undo" to "لغو آماده شدن",
    "finance.view" to "مشاهده تعاریف مالی", "finance.manage" to "مدیریت تعاریف مالی",
)

/**
 * Shows the staff list while editing is null, and otherwise one form for adding or editing a
 * person. New records start as an empty object, so they are saved with id 0 and a blank rowVer.
 * The form fields are filled when a row is chosen, and a save sends them together with the row's
 * rowVer, then returns to the list and reloads it.
 */
@Composable
internal fun ClStaffScreen(api: ClApi, onClose: () -> Unit, onBlocked: (Boolean) -> Unit, onMessage: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var staff by remember { mutableStateOf(emptyList<JSONObject>()) }
    var editing by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var reload by remember { mutableIntStateOf(0) }
    val name = remember { mutableStateOf("") }
    val mobile = remember { mutableStateOf("") }
    val jobTitle = remember { mutableStateOf("") }
    val active = remember { mutableStateOf(true) }
    // Permission keys from clStaffPermissions that are switched on; the save sends them in this
    // list's order.
    val granted = remember { mutableStateListOf<String>() }
    DisposableEffect(Unit) { ClFinanceBlockedDispose(onBlocked) }
    // Keyed by reload, so the list is fetched again after each save.
    LaunchedEffect(reload) {
        try {
            staff = api.allRows("staff")
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            error = failure.message ?: "دریافت کارکنان ناموفق بود."
        }
    }
    // Copied into a local so the save below uses the record that was opened, and so it can be
    // checked for null, which the delegated var cannot be.
    val person = editing
    if (person == null) {
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Resets every field so the new form does not carry values from the person edited
            // last.
            item { Button(onClick = { editing = JSONObject(); name.value = ""; mobile.value = ""; jobTitle.value = ""; active.value = true; granted.clear() }, colors = ButtonDefaults.buttonColors(containerColor = ClOrange)) { Text("افزودن کارمند") } }
            error?.let { message -> item { Text(message, color = MaterialTheme.colorScheme.error) } }
            staff.forEach { row ->
                item(key = row.optLong("id")) {
                    Card(Modifier.fillMaxWidth().clickable {
                        editing = row; name.value = row.str("fullName"); mobile.value = row.str("mobile"); jobTitle.value = row.str("jobTitle")
                        // Rows without isActive count as active; the granted list is replaced by
                        // the row's permission list.
                        active.value = row.optBoolean("isActive", true); granted.clear(); granted.addAll(clStrings(row.optJSONArray("permissions")))
                    }) {
                        Text("${row.str("fullName")} | ${row.str("mobile")}${if (row.optBoolean("isActive", true)) "" else " (غیرفعال)"}", Modifier.padding(12.dp), color = ClNavy)
                    }
                }
            }
        }
        return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(name.value, { name.value = it.take(100) }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text("نام و نام خانوادگی") }, singleLine = true)
        // Digits in any script become ASCII, other characters are dropped, and at most 11 remain;
        // "۰۹۱۲ ۳۴۵" gives "0912345".
        OutlinedTextField(mobile.value, { mobile.value = clDigits(it).filter(Char::isDigit).take(11) }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text("شماره همراه کارمند") }, singleLine = true)
        OutlinedTextField(jobTitle.value, { jobTitle.value = it.take(50) }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text("سمت") }, singleLine = true)
        ClToggle("فعال", active.value, !busy) { active.value = it }
        Text("دسترسی‌ها", color = ClNavy, fontWeight = FontWeight.Bold)
        clStaffPermissions.forEach { (permission, label) ->
            ClToggle(label, permission in granted, !busy) { if (it) granted.add(permission) else granted.remove(permission) }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Checks run before any call: the name must not be blank, and the mobile must be 09
        // followed by nine digits, so "09123456789" passes and "9123456789" fails.
        Button(onClick = {
            if (name.value.isBlank()) { error = "نام کارمند الزامی است."; return@Button }
            if (!mobile.value.matches(Regex("09[0-9]{9}"))) { error = "شماره همراه معتبر نیست."; return@Button }
            busy = true
            onBlocked(true)
            error = null
            scope.launch {
                try {
                    // Name and job title are trimmed here, while the mobile is already digits only
                    // from its field.
                    val body = JSONObject().put("fullName", name.value.trim()).put("mobile", mobile.value).put("jobTitle", jobTitle.value.trim())
                        .put("isActive", active.value).put("permissions", JSONArray(granted.toList())).put("rowVer", person.str("rowVer"))
                    // A new person goes out with id 0, which optLong gives for the empty object.
                    api.saveStaff(person.optLong("id"), body)
                    onMessage("کارمند ذخیره شد.")
                    // Back to the list only after a save that succeeded; a failure keeps the form
                    // and its values open.
                    editing = null
                    reload++
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (failure: Exception) {
                    error = failure.message ?: "ذخیره ناموفق بود."
                } finally {
                    busy = false
                    onBlocked(false)
                }
            }
        }, enabled = !busy, colors = ButtonDefaults.buttonColors(containerColor = ClNavy)) { Text("ذخیره کارمند") }
        // Leaves without saving; the fields keep their values until the next add or row tap resets
        // them.
        TextButton(onClick = { editing = null }, enabled = !busy) { Text("انصراف") }
    }
}

/**
 * Every entry is read with optString, and a missing array gives an empty list.
 */
internal fun clStrings(a: JSONArray?): List<String> = if (a == null) emptyList() else (0 until a.length()).map { a.optString(it) }
