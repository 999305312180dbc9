/*
 * The receipt printer of a cloud laundry: the form's values checked into a LaundryDevicePrint
 * (laundryPrintDeviceValue), its save (saveLaundryPrintDevice), the form itself with its status check and
 * test page (LaundryPrinterSettings, shown in the cloud settings), and an invoice as a
 * LaundryPrintDocument for printing.
 */
package ir.evtalia.mobile

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.evtalia.mobile.printing.PrintSpeed
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The form's values as a device; a message in the exception when one is not valid. */
internal fun laundryPrintDeviceValue(
    initial: LaundryDevicePrint, ip: MutableState<String>, name: MutableState<String>, enabled: MutableState<Boolean>, port: MutableState<String>,
    rows: MutableState<String>, delay: MutableState<String>, cut: MutableState<String>,
): LaundryDevicePrint {
    // The address is trimmed once, and the trimmed form is the one stored in the device.
    val address = ip.value.trim()
    val parts = address.split('.')
    require(parts.size == 4 && parts.all { part -> part.toIntOrNull()?.let { it in 0..255 && part == it.toString() } == true }) { "آدرس IP چاپگر معتبر نیست." }
    // A port outside 1–65535 or not a number gives the port message.
    val portNumber = port.value.trim().toIntOrNull()?.takeIf { it in 1..65535 } ?: throw IllegalArgumentException("پورت چاپگر معتبر نیست.")
    // A non-number in any of the three fields, or any exception raised while building PrintSpeed,
    // is replaced by one combined message.
    val speed = runCatching { PrintSpeed(rows.value.trim().toInt(), delay.value.trim().toInt(), cut.value.trim().toInt()) }
        .getOrElse { throw IllegalArgumentException("ردیف (۸ تا ۲۵۶)، مکث (۰ تا ۲۵۰) یا مکث برش (۰ تا ۱۰۰۰) معتبر نیست.") }
    // A blank name keeps the initial device's name, and every field not listed here is carried
    // over from initial.
    return initial.copy(enabled = enabled.value, ip = address, port = portNumber, speed = speed, name = name.value.trim().ifBlank { initial.name })
}

internal fun setPrintResult(result: MutableState<String>, text: String) { result.value = text }

internal fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

/**
 * Saves the form of workspace [code]: ip, port, copies, rows, delay, cut and name, with the
 * switches of [print]; [error] gets what is not valid, [onChange] the outcome, [onDone] runs after a save.
 */
internal fun saveLaundryPrintDevice(
    context: Context, code: String, onChange: (String) -> Unit, onDone: () -> Unit, print: LaundryDevicePrint,
    ip: MutableState<String>, port: MutableState<String>, copies: MutableState<String>, rows: MutableState<String>,
    delay: MutableState<String>, cut: MutableState<String>, name: MutableState<String>, error: MutableState<String>,
) {
    try {
        // Copies are checked before the other fields, so a bad copy count is reported even when
        // the IP is also wrong.
        val count = copies.value.trim().toIntOrNull()?.takeIf { it in 1..5 } ?: throw IllegalArgumentException("تعداد نسخه (۱ تا ۵) معتبر نیست.")
        // The enabled switch is taken from print itself through a fresh state, so the caller sets
        // it by copying print beforehand.
        val device = laundryPrintDeviceValue(print, ip, name, mutableStateOf(print.enabled), port, rows, delay, cut).copy(copies = count)
        LaundryPrintDeviceStore.save(context, code, device)
        // The error is cleared only after the store accepted the device. Any exception from
        // validation or saving skips onChange and onDone.
        error.value = ""
        onChange("تنظیمات چاپگر ذخیره شد.")
        onDone()
    } catch (e: Exception) {
        // The exception's message becomes the error text; an exception with no message leaves it
        // empty, and the form then shows no error line.
        error.value = e.message.orEmpty()
    }
}

/**
 * The printer form of a workspace. Text fields and switches start from the stored device. Saving
 * stores the form and then checks the printer's status, and the test page prints with the last
 * saved device. While busy is true, every control is disabled.
 */
@Composable
internal fun LaundryPrinterSettings(code: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The store is read once when the form first composes. Later reads replace it only after a
    // save.
    val saved = remember { mutableStateOf(LaundryPrintDeviceStore.load(context, code)) }
    // The field states below take their first values from this device and are not reset when saved
    // changes.
    val initial = saved.value
    val enabled = remember { mutableStateOf(initial.enabled) }
    val ip = remember { mutableStateOf(initial.ip) }
    val port = remember { mutableStateOf(initial.port.toString()) }
    val copies = remember { mutableStateOf(initial.copies.toString()) }
    val rows = remember { mutableStateOf(initial.speed.rows.toString()) }
    val delay = remember { mutableStateOf(initial.speed.delayMs.toString()) }
    val cut = remember { mutableStateOf(initial.speed.cutDelayMs.toString()) }
    val name = remember { mutableStateOf(initial.name) }
    val preview = remember { mutableStateOf(initial.previewAfterSave) }
    val direct = remember { mutableStateOf(initial.directAfterSave) }
    val result = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("چاپگر فیش", color = ClNavy, fontWeight = FontWeight.Bold)
        ClToggle("چاپ فعال باشد", enabled.value, !busy.value) { enabled.value = it }
        // Every field, including the IP and the name, goes through clDigits and is cut to 40
        // characters.
        listOf("آدرس IP چاپگر" to ip, "پورت" to port, "تعداد نسخه" to copies, "ردیف در هر بسته" to rows, "مکث بین بسته‌ها (میلی‌ثانیه)" to delay, "مکث برش (میلی‌ثانیه)" to cut, "نام چاپگر" to name)
            .forEach { (label, state) -> OutlinedTextField(state.value, { state.value = clDigits(it).take(40) }, Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text(label) }, singleLine = true) }
        ClToggle("پیش‌نمایش پس از ذخیره فاکتور", preview.value, !busy.value) { preview.value = it }
        ClToggle("چاپ مستقیم پس از ذخیره فاکتور", direct.value, !busy.value) { direct.value = it }
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
        if (result.value.isNotBlank()) Text(result.value, color = ClNavy)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The device carries the current switch values, so the preview, direct-print and
            // enabled switches are saved along with the typed fields.
            Button(onClick = {
                val device = initial.copy(enabled = enabled.value, previewAfterSave = preview.value, directAfterSave = direct.value)
                // After a save the printer's status is asked at once.
                LaundryPrintSaveAction(context, code, { result.value = it }, {
                    // Reloading makes the status check and later test pages use what was stored
                    // rather than the form's text.
                    saved.value = LaundryPrintDeviceStore.load(context, code)
                    busy.value = true
                    // The status check gets the form states and result and busy; whether busy is
                    // cleared again is left to checkPrintDeviceStatus.
                    scope.launch { checkPrintDeviceStatus(saved.value, ip, enabled, port, rows, delay, cut, name, result, busy) }
                }, device, ip, port, copies, rows, delay, cut, name, error)()
            }, enabled = !busy.value, colors = ButtonDefaults.buttonColors(containerColor = ClNavy)) { Text("ذخیره چاپگر") }
            OutlinedButton(onClick = {
                busy.value = true
                scope.launch {
                    // The test page runs on the IO dispatcher with the saved device, so unsaved
                    // edits are not used. A failure's message becomes the result text instead of
                    // an exception.
                    result.value = withContext(Dispatchers.IO) { runCatching { printTestPage(saved.value) }.getOrElse { it.message.orEmpty() } }
                    // Busy is cleared on success and on failure, because runCatching already
                    // turned any error into text.
                    busy.value = false
                }
            }, enabled = !busy.value) { Text("چاپ صفحه آزمایشی") }
        }
    }
}

/** An invoice as the receipt prints it. */
internal fun laundryInvoiceDocument(shop: String, inv: JSONObject): LaundryPrintDocument = LaundryPrintDocument(
    shop,
    listOf("فاکتور ${inv.str("orderNumber")}", "مشتری: ${inv.str("customerName")}") + listOfNotNull(inv.str("deliveryDate").ifBlank { null }?.let { "تحویل: $it" }),
    clObjects(inv.optJSONArray("lines")).map { line ->
        val item = clObjects(inv.optJSONArray("items")).firstOrNull { it.str("productName") == line.str("serviceName") }
        // Each line's price comes from the first item whose productName equals the line's
        // serviceName, with "0" when none matches. The unit price is lineTotal divided by the
        // quantity, with the quantity raised to at least 1, rounded half-up to a whole number. For
        // example, a lineTotal of 45000 over 2 gives 22500, and over a quantity of 0 it stays
        // 45000. Each piece prints its color and notes joined by " | ", and a piece with both
        // blank is left out.
        LaundryPrintLine(
            "${line.str("serviceName")} - ${line.str("groupName")}", line.str("quantity"),
            (clDec(item?.str("lineTotal") ?: "0").divide(clDec(line.str("quantity")).max(BigDecimal.ONE), 0, RoundingMode.HALF_UP)).toPlainString(),
            item?.str("lineTotal") ?: "0",
            clObjects(line.optJSONArray("pieces")).mapNotNull { p -> listOf(p.str("colorName"), p.str("notes")).filter { it.isNotBlank() }.joinToString(" | ").ifBlank { null } },
        )
    },
    listOf("جمع فاکتور" to inv.str("totalAmount"), "پرداخت" to inv.str("paid").ifBlank { "0" }),
    inv.str("notes"),
)

/** Prints a saved invoice on the workspace's printer, laid out as its settings and this device say. */
internal suspend fun laundryPrintInvoice(context: Context, api: ClApi, inv: JSONObject): String {
    val device = LaundryPrintDeviceStore.load(context, api.code)
    // If settings cannot be fetched, an empty object is used and the layout then comes from what
    // is kept on the device.
    val settings = runCatching { api.get("settings") }.getOrDefault(JSONObject())
    val layout = LaundryPrintLayout.from(LaundryPrintLayoutStore.merge(context, api.code, settings))
    val image = LaundryInvoiceRaster.render(laundryInvoiceDocument(settings.str("laundryName"), inv), layout)
    // The rendered image is recycled whether the job succeeds or throws, after the job has
    // returned.
    try {
        return LaundryPrintJob.send(device, image)
    } finally {
        image.recycle()
    }
}

/** The receipt's layout options and logo, saved to the laundry's settings and kept on the device until they are. */
@Composable
internal fun LaundryPrintLayoutSettings(api: ClApi) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The keys of this map are the settings keys, so the same map feeds the toggles and the saved
    // JSON.
    val options = remember { mutableStateMapOf<String, Boolean>() }
    val font = remember { mutableStateOf("22") }
    val logo = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    // Busy starts true, so every control stays disabled until the first load fills the options.
    val busy = remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        val layout = LaundryPrintLayout.from(LaundryPrintLayoutStore.merge(context, api.code, runCatching { api.get("settings") }.getOrDefault(JSONObject())))
        // "printDigits" holds the opposite of persianDigits, because its toggle is the
        // Latin-digits one.
        listOf("printUnitPrice" to layout.unitPrice, "printNotes" to layout.notes, "printColors" to layout.colors, "printGroup" to layout.group, "printAddress" to layout.address,
            "printPhone" to layout.phone, "printFooter" to layout.footer, "printDelivery" to layout.delivery, "printDigits" to !layout.persianDigits).forEach { (key, on) -> options[key] = on }
        font.value = layout.font.toString()
        logo.value = layout.logo
        busy.value = false
    }
    // A cancelled pick delivers a null uri and changes nothing. A failed read shows its message,
    // or a default text when that message is blank.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { pickLogo({ logo.value = it }, { message.value = it.ifBlank { "تصویر خوانده نشد." } }, context, uri) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("چیدمان فیش", color = ClNavy, fontWeight = FontWeight.Bold)
        listOf("printUnitPrice" to "قیمت واحد", "printNotes" to "توضیحات اقلام", "printColors" to "رنگ اقلام", "printGroup" to "گروه خدمت", "printAddress" to "آدرس مجموعه",
            "printPhone" to "تلفن مجموعه", "printFooter" to "پانویس", "printDelivery" to "تاریخ تحویل", "printDigits" to "ارقام لاتین").forEach { (key, label) ->
            ClToggle(label, options[key] == true, !busy.value) { options[key] = it }
        }
        // Only up to two digits can be typed; the 18–26 range is checked when saving.
        OutlinedTextField(font.value, { font.value = clDigits(it).filter(Char::isDigit).take(2) }, Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("اندازه قلم (۱۸ تا ۲۶)") }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { picker.launch("image/*") }, enabled = !busy.value) { Text("انتخاب لوگو") }
            if (logo.value.isNotBlank()) OutlinedButton(onClick = { logo.value = "" }, enabled = !busy.value) { Text("حذف لوگو") }
        }
        Text(if (logo.value.isBlank()) "لوگویی انتخاب نشده است." else "لوگو انتخاب شد.", color = ClNavy)
        if (message.value.isNotBlank()) Text(message.value, color = ClNavy)
        // The font size is validated before anything is sent. On failure a message is shown and
        // busy stays false. "printDigits" is stored as "en" or "fa", and the other options as
        // booleans.
        Button(onClick = {
            val size = font.value.toIntOrNull()
            if (size == null || size !in 18..26) { message.value = "اندازه قلم باید بین ۱۸ و ۲۶ باشد."; return@Button }
            val layout = JSONObject().put("printFont", size).put("localPrintLogo", logo.value)
            options.forEach { (key, on) -> if (key == "printDigits") layout.put(key, if (on) "en" else "fa") else layout.put(key, on) }
            busy.value = true
            scope.launch {
                message.value = try {
                    // The current server settings are fetched and only the layout keys are
                    // overwritten, so other settings go back unchanged.
                    val settings = api.get("settings")
                    LaundryPrintLayoutStore.keys.forEach { key -> settings.put(key, layout.get(key)) }
                    api.save("settings", settings, update = true)
                    // The layout is stored locally as confirmed only after the server accepted it.
                    LaundryPrintLayoutStore.save(context, api.code, layout, confirmed = true)
                    "چیدمان فیش ذخیره شد."
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (failure: Exception) {
                    // On any failure but cancellation, the layout is kept locally as unconfirmed,
                    // and the message includes the failure's text.
                    LaundryPrintLayoutStore.save(context, api.code, layout, confirmed = false)
                    "چیدمان روی این دستگاه نگه داشته شد؛ ${failure.message.orEmpty()}"
                }
                // Busy is cleared after either branch, but not when the coroutine is cancelled.
                busy.value = false
            }
        }, enabled = !busy.value, colors = ButtonDefaults.buttonColors(containerColor = ClNavy)) { Text("ذخیره چیدمان") }
    }
}
