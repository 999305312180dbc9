/*
 * Shows a laundry manager either the pickup receipts collected by couriers or the status of
 * invoices handed to couriers, chosen by the receipts flag, and lets a receipt be opened to list
 * its items. One LaunchedEffect does all loading: it fetches the receipt's details when
 * detailReceiptId is set, and otherwise fetches the list and, for receipts, a driver-name map.
 * Tapping a receipt card sets detailReceiptId, which restarts the effect. The back button and
 * system back clear that id, which loads the list again. getJson supplies the stored token and
 * turns any unsuccessful response into an exception, which the effect shows as the error text.
 */
package ir.evtalia.mobile

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.evtalia.mobile.auth.AuthSessionStore
import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException

private val RecordsNavy = Color(0xFF123F6C)
private val RecordsOrange = Color(0xFFFF8C00)

@Composable
fun LaundryManagerRecordsScreen(customerCode: String, receipts: Boolean, onBack: () -> Unit) {
    val context = LocalContext.current.applicationContext
    // Keyed on customerCode and receipts, so switching customer or mode discards the old rows,
    // names, error and selection.
    var rows by remember(customerCode, receipts) { mutableStateOf<List<JSONObject>>(emptyList()) }
    var pickupNames by remember(customerCode, receipts) { mutableStateOf<Map<Int, String>>(emptyMap()) }
    var detailReceiptId by remember(customerCode, receipts) { mutableStateOf<Long?>(null) }
    // Keyed on detailReceiptId, so opening another receipt starts with an empty item list rather
    // than the previous receipt's items.
    var detailItems by remember(detailReceiptId, customerCode) { mutableStateOf<List<JSONObject>>(emptyList()) }
    var error by remember(customerCode, receipts) { mutableStateOf<String?>(null) }
    var loading by remember(customerCode, receipts) { mutableStateOf(true) }
    // Not keyed: incrementing it only re-runs the effect, which is how both refresh buttons
    // reload.
    var retry by remember { mutableIntStateOf(0) }
    // 0 = all, 1 = not invoiced, 2 = invoiced
    var invoiceFilter by remember(receipts, customerCode) { mutableIntStateOf(0) }

    // A change to any key cancels the running load and starts a new one. Clearing detailReceiptId
    // therefore fetches the list again instead of reusing the rows already held.
    LaunchedEffect(customerCode, receipts, detailReceiptId, retry) {
        loading = true
        error = null
        try {
            val detailsId = detailReceiptId
            // The detail branch also needs receipts, so an id set in the status mode would still
            // load the list.
            if (detailsId != null && receipts) {
                val response = getJson(context, customerCode, "laundry/pickup-receipts/manager/$detailsId/details")
                val items = response.getJSONArray("items")
                detailItems = List(items.length()) { items.getJSONObject(it) }
            } else {
                val endpoint = if (receipts) "laundry/pickup-receipts/manager" else "laundry/delivery-missions/manager/status"
                val response = getJson(context, customerCode, endpoint)
                val data = response.getJSONArray("data")
                rows = List(data.length()) { data.getJSONObject(it) }
                // A failed personnel lookup does not fail the screen: it becomes an empty map, and
                // the courier line falls back to its placeholder text.
                if (receipts) pickupNames = try {
                    val sync = getJson(context, customerCode, "personnel-sync")
                    val people = sync.getJSONArray("data")
                    buildMap {
                        for (i in 0 until people.length()) {
                            val person = people.getJSONObject(i)
                            // optInt yields 0 for a missing localDriverId, and a repeated id keeps
                            // the last name read.
                            put(person.optInt("localDriverId"), person.optString("fullName"))
                        }
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Exception) { emptyMap() }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (exception: Exception) {
            // Exceptions from getJson, including the require and success checks, become this
            // message. Exceptions without a message get a fixed fallback.
            error = exception.message ?: "خطا در دریافت اطلاعات"
        } finally {
            // Runs even when cancelled. The restarted effect sets loading back to true at once.
            loading = false
        }
    }
    // Enabled only in detail view, so system back first returns to the list and otherwise goes to
    // outer handlers.
    BackHandler(enabled = detailReceiptId != null) { detailReceiptId = null }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth().height(60.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Surface(Modifier.weight(1f).fillMaxHeight(), shape = RoundedCornerShape(16.dp), color = RecordsNavy, border = BorderStroke(1.5.dp, RecordsOrange)) {
                Box(Modifier.padding(12.dp), contentAlignment = Alignment.CenterStart) { Text(if (detailReceiptId != null) "جزئیات رسید ${detailReceiptId}" else if (receipts) "رسیدهای دریافتی توسط پیک‌ها" else "وضعیت فاکتورهای ارجاع‌شده", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
            }
            // Mirrors the BackHandler: it leaves detail view first and calls onBack only from the
            // list.
            EvtaliaBackButton({ if (detailReceiptId != null) detailReceiptId = null else onBack() })
        }
        Spacer(Modifier.height(10.dp))
        // The filter row, the hint and the refresh button are hidden in detail view.
        if (detailReceiptId == null) {
            if (receipts) {
                // Each button's index is its filter code, so the tapped button sets invoiceFilter
                // directly and shows the highlighted background while selected.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) { listOf("همه", "فاکتورنشده", "فاکتورشده").forEachIndexed { index, label -> OutlinedButton(onClick = { invoiceFilter = index }, modifier = Modifier.weight(1f), colors = ButtonDefaults.outlinedButtonColors(containerColor = if (invoiceFilter == index) Color(0xFFFFE8C9) else Color.White), contentPadding = PaddingValues(3.dp)) { Text(label, fontSize = 11.sp) } } }
            }
            if (!receipts) Text("فقط فاکتورهای ارجاع‌شده به پیک که به سرور همگام شده‌اند.", color = Color.Gray, fontSize = 12.sp)
            // Disabled while loading so that repeated taps do not keep restarting the fetch.
            TextButton(onClick = { retry++ }, enabled = !loading) { Icon(Icons.Default.Refresh, contentDescription = null, Modifier.size(18.dp)); Spacer(Modifier.width(4.dp)); Text("بروزرسانی") }
        }
        // Loading takes priority over error, and error over content, so stale rows are never shown
        // beneath a spinner or a message.
        if (loading) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = RecordsOrange) }
        else if (error != null) Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) { Text(error ?: "", color = Color.Red); Button(onClick = { retry++ }) { Text("تلاش دوباره") } }
        else {
            // The invoice filter applies only to the receipt list. isNull counts both a missing
            // and a JSON-null invoicedAt as not invoiced. For example, filter 1 keeps a row
            // without invoicedAt and filter 2 drops it.
            val filtered = if (detailReceiptId != null) detailItems else rows.filter { !receipts || invoiceFilter == 0 || (invoiceFilter == 1 && it.isNull("invoicedAt")) || (invoiceFilter == 2 && !it.isNull("invoicedAt")) }
            Text("تعداد: ${filtered.size}", color = RecordsNavy, fontSize = 13.sp)
            if (filtered.isEmpty()) Text("موردی برای نمایش وجود ندارد.", color = Color.Gray)
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A card is clickable only in the receipt list. The id comes from longOrNullValue,
                // or else from optInt with -1 as the default. A negative result becomes null, so
                // such a tap leaves the list in place.
                items(filtered) { item ->
                    Card(Modifier.fillMaxWidth().clickable(enabled = receipts && detailReceiptId == null) { detailReceiptId = item.longOrNullValue("id") ?: item.optInt("id", -1).takeIf { it >= 0 }?.toLong() }, colors = CardDefaults.cardColors(Color.White), elevation = CardDefaults.cardElevation(2.dp)) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // The card's heading depends on the mode: a reference code for detail
                            // items, the invoice number and status for missions, and the receipt
                            // number for receipts.
                            if (detailReceiptId != null) Text(item.optString("referenceCode").ifBlank { "کد فاکتور نامشخص" }, fontWeight = FontWeight.Bold, color = RecordsNavy) else if (!receipts) { Text("فاکتور ${item.optString("invoiceNumber", "بدون شماره")}", fontWeight = FontWeight.Bold, color = RecordsNavy); Text("وضعیت: ${item.optString("status")}", fontWeight = FontWeight.Bold, color = RecordsOrange) } else Text("رسید شماره ${item.optLong("id")}", fontWeight = FontWeight.Bold, color = RecordsNavy)
                            if (detailReceiptId != null) { Text("نام کالا: ${item.optString("productName").ifBlank { "نام کالا نامشخص" }}") } else if (receipts) {
                                val code = item.optString("customerCode").ifBlank { "نامشخص" }
                                Text("کد رسید: $code")
                                // optLong gives 0 when receivedAtEpochMs is absent, and that 0 is
                                // what persianReceiptDate receives.
                                Text("تاریخ دریافت: ${persianReceiptDate(item.optLong("receivedAtEpochMs"))}")
                                // The driverId lookup uses the personnel map. An unknown id or a
                                // blank name shows the placeholder.
                                Text("پیک دریافت‌کننده: ${pickupNames[item.optInt("driverId")].orEmpty().ifBlank { "نامشخص" }}")
                                Text("تعداد: ${item.optDouble("totalQuantity")}")
                                // Whether a receipt counts as invoiced is decided by invoicedAt,
                                // but the time shown comes from the separate invoicedAtEpochMs
                                // field.
                                val invoiced = !item.isNull("invoicedAt")
                                Text(if (invoiced) { "فاکتورشده در ساعت ${LaundryOperationDates.formatDateTime(formatLocal(item.optLong("invoicedAtEpochMs")))}" } else { "فاکتور نشده" }, color = if (invoiced) Color(0xFF1B5E20) else RecordsOrange, fontWeight = FontWeight.Bold)
                            } else { Text("مشتری: ${item.optString("customerName")}"); Text("جمع کل فاکتور: ${EvtaliaNumberFormatter.formatThousands(item.optDouble("totalAmount"))}") }
                            // Detail items and missions share the deficit, surplus and total
                            // lines. Only the total's label and field change: sentQuantity for
                            // items, referencedQuantity for missions.
                            if (detailReceiptId != null || !receipts) { Text("کمبود: ${EvtaliaNumberFormatter.formatDecimals(item.optDouble("deficitQuantity"), 6)}"); Text("مازاد: ${EvtaliaNumberFormatter.formatDecimals(item.optDouble("surplusQuantity"), 6)}"); Text("مجموع ${if (detailReceiptId != null) "تعداد ارسالی" else "تعداد ارجاع‌شده"}: ${EvtaliaNumberFormatter.formatDecimals(item.optDouble(if (detailReceiptId != null) "sentQuantity" else "referencedQuantity"), 6)}") }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Performs one authenticated GET on the online API, with customerCode as the only parameter, and
 * returns the whole JSON body to the caller.
 */
private suspend fun getJson(context: Context, customerCode: String, endpoint: String): JSONObject {
    // The token is read on the IO dispatcher so that the session store is not read on the main
    // thread.
    val token = withContext(Dispatchers.IO) { AuthSessionStore(context).getToken() }
    // A missing or blank token throws an IllegalArgumentException carrying this text, which the
    // caller shows as the error.
    require(!token.isNullOrBlank()) { "نشست مدیر معتبر نیست." }
    val response = EvtaliaApiClient(context).get(
        EvtaliaApiConfig.Service.ONLINE_API,
        endpoint,
        mapOf("customerCode" to customerCode),
        token
    )
    // optBoolean defaults to false, so a body without a success flag is treated as a failure. The
    // server's message is used when it is not blank.
    if (!response.optBoolean("success", false)) {
        throw IllegalStateException(response.optString("message").ifBlank { "دریافت اطلاعات ناموفق بود." })
    }
    return response
}
