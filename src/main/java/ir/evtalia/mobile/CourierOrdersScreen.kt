/*
 * The courier's pickup screen (the dashboard's pickup card): it owns the state holders that
 * CourierOrdersScreenContent draws, loads the courier's missions and receipts, and opens a
 * mission's details, the service selection and review that issue a receipt, and an issued
 * receipt's details with its SMS state and an edit that resubmits it.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

/**
 * Views take precedence in this order: service selection and review as a full screen, then the
 * selected mission's details, then the selected receipt's details, then the tabbed list.
 */
@Composable
internal fun CourierOrdersScreen(customerCode: String, personnelJwt: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // Holds the message shown after a receipt is submitted; the list content draws it.
    val notification = remember { mutableStateOf<EvtaliaNotificationMessage?>(null) }
    var newMissions by remember { mutableStateOf(emptyList<CourierMission>()) }
    var issuedReceipts by remember { mutableStateOf(emptyList<CourierReceipt>()) }
    var invoicedReceipts by remember { mutableStateOf(emptyList<CourierReceipt>()) }
    // Line items of every loaded receipt, keyed by receipt id, for the receipt detail.
    var receiptItems by remember { mutableStateOf(emptyMap<Long, List<CourierReceiptItem>>()) }
    val selectedTab = remember { mutableStateOf(CourierOrderTab.NewMissions) }
    val isLoading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Bumping it reloads missions and receipts; the list content and a submitted receipt both use
    // it.
    val retryKey = remember { mutableIntStateOf(0) }
    val selectedMission = remember { mutableStateOf<CourierMission?>(null) }
    // Maps local service id to a count; onQuantityChange keeps only positive counts in it.
    val selectedQuantities = remember { mutableStateOf(emptyMap<Int, Int>()) }
    val showServiceSelection = remember { mutableStateOf(false) }
    val selectedReceipt = remember { mutableStateOf<CourierReceipt?>(null) }
    var showReview by remember { mutableStateOf(false) }
    // Non-null only while an issued receipt is being edited; it tells the review screen to
    // resubmit that receipt instead of issuing a new one.
    var editReceiptId by remember { mutableStateOf<Long?>(null) }

    // Reruns for another business, another courier token or a retry; a key change cancels a
    // pending load.
    LaunchedEffect(customerCode, personnelJwt, retryKey.intValue) {
        isLoading.value = true
        error.value = null
        try {
            val client = EvtaliaApiClient(context)
            val query = mapOf("customerCode" to customerCode)
            // Missions are fetched first, and a false or missing success flag throws its message
            // before receipts are requested.
            val missions = client.get(EvtaliaApiConfig.Service.ONLINE_API, "laundry/pickup-missions/courier", query, personnelJwt)
            check(missions.optBoolean("success", false)) { "دریافت مأموریت‌های جمع‌آوری ناموفق بود." }
            val receipts = client.get(EvtaliaApiConfig.Service.ONLINE_API, "laundry/pickup-receipts/courier", query, personnelJwt)
            check(receipts.optBoolean("success", false)) { "دریافت رسیدهای پیک ناموفق بود." }
            // The raw receipt rows are kept so the same rows give both the receipts and their line
            // items.
            val receiptRows = receipts.getJSONArray("data").let { rows -> (0 until rows.length()).map(rows::getJSONObject) }
            val receiptList = receiptRows.map(::courierReceipt)
            // As on the dashboard, a mission that already has a receipt is no longer new.
            val withReceipt = receiptList.map { it.missionId }.toSet()
            val missionRows = missions.getJSONArray("data")
            newMissions = (0 until missionRows.length()).map { courierMission(missionRows.getJSONObject(it)) }.filter { it.id !in withReceipt }
            // A receipt without invoicedAt is still issued and editable; one with a date counts as
            // invoiced.
            issuedReceipts = receiptList.filter { it.invoicedAt == null }
            invoicedReceipts = receiptList.filter { it.invoicedAt != null }
            // A row without receiptId would already have failed in courierReceipt, so every key
            // here exists.
            receiptItems = receiptRows.associate { row -> row.getLong("receiptId") to courierReceiptItems(row) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // Lists from the last successful load stay in place next to the error.
            error.value = failure.message ?: "دریافت مأموریت‌ها ناموفق بود."
        }
        // Reached after success or an ordinary failure, not after cancellation.
        isLoading.value = false
    }

    val mission = selectedMission.value
    val receipt = selectedReceipt.value
    // For example, (7, 2) sets service 7 to 2 pieces, and (7, 0) removes service 7, so zero counts
    // never reach the review.
    val onQuantityChange: (Int, Int) -> Unit = { serviceId, quantity ->
        selectedQuantities.value = if (quantity > 0) selectedQuantities.value + (serviceId to quantity) else selectedQuantities.value - serviceId
    }
    // Clears every selection and flag, which returns the screen to the tabbed list.
    val closeAll = {
        selectedMission.value = null
        selectedReceipt.value = null
        selectedQuantities.value = emptyMap()
        showServiceSelection.value = false
        showReview = false
        editReceiptId = null
    }
    // While selecting services, the loader replaces the whole screen, including the top bar.
    if (showServiceSelection.value) {
        // Back from the loader only hides the selection, so the mission or receipt that opened it
        // is still selected and its detail shows again.
        LaundryServicesLoader(customerCode, personnelJwt, onBack = { showServiceSelection.value = false }) { services ->
            if (showReview) {
                // missionId is null when editing from a receipt, since no mission is then
                // selected; editReceiptId is null when issuing from a mission.
                CourierOrderReviewScreen(
                    services, selectedQuantities.value, onQuantityChange,
                    onAddNewService = { showReview = false }, onBack = { showReview = false },
                    missionId = mission?.id, editReceiptId = editReceiptId, customerCode = customerCode, personnelJwt = personnelJwt,
                    onReceiptSubmitted = {
                        closeAll()
                        selectedTab.value = CourierOrderTab.IssuedReceipts
                        notification.value = EvtaliaNotificationMessage("رسید ثبت شد و در رسیدهای صادرشده آمد.")
                        retryKey.intValue += 1
                    },
                )
            } else {
                // Selection mode shows quantity controls bound to the same map and handler as the
                // review, so moving between them keeps the counts.
                ServiceGroupsScreen(
                    services, onGroupClick = {}, onBack = { showServiceSelection.value = false }, isSelectionMode = true,
                    quantities = selectedQuantities.value, onQuantityChange = onQuantityChange, onReviewOrder = { showReview = true },
                )
            }
        }
        // Returning here skips the Scaffold below for this composition.
        return
    }
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        // With a detail open, back clears the selection instead of leaving the screen.
        Scaffold(topBar = { CourierOrdersTopBar(if (mission != null || receipt != null) closeAll else onBack) }) { padding ->
            if (mission != null) {
                Card(Modifier.padding(padding).padding(12.dp).fillMaxWidth(), RoundedCornerShape(16.dp), CardDefaults.cardColors(containerColor = Color.White), border = BorderStroke(1.dp, DetailNavy)) {
                    // The detail content is a function of the Card's column scope, applied here
                    // with this; its button starts service selection.
                    CourierMissionDetailColumnContent(mission, { showServiceSelection.value = true }, context)(this)
                }
            } else if (receipt != null) {
                // The receipt detail gets only that receipt's lines; a receipt with no stored
                // lines shows none.
                CourierReceiptDetail(receipt, receiptItems[receipt.receiptId].orEmpty(), customerCode, personnelJwt, Modifier.padding(padding)) { items ->
                    editReceiptId = receipt.receiptId
                    // The edit starts from the receipt's current lines; if two lines share a local
                    // service id, the later line's quantity wins.
                    selectedQuantities.value = items.associate { it.localServiceId to it.quantity }
                    showServiceSelection.value = true
                }
            } else {
                // The list content writes into the same holders, so tapping a mission or receipt
                // switches this screen to its detail.
                CourierOrdersScreenContent(
                    notification, newMissions, issuedReceipts, invoicedReceipts, selectedTab, isLoading, error, retryKey,
                    selectedMission, selectedQuantities, showServiceSelection, selectedReceipt,
                )(padding)
            }
        }
    }
}

@Composable
private fun CourierOrdersTopBar(onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        EvtaliaBackButton(onBack = onBack)
        Text("جمع‌آوری لباس", color = OrdersNavy, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/** An issued or invoiced receipt: its lines, its SMS state and, while not invoiced, an edit. */
@Composable
private fun CourierReceiptDetail(
    receipt: CourierReceipt,
    items: List<CourierReceiptItem>,
    customerCode: String,
    personnelJwt: String,
    modifier: Modifier,
    onEdit: (List<CourierReceiptItem>) -> Unit,
) {
    val context = LocalContext.current
    // Reset for each receipt, so null shows the pending text until this receipt's SMS state
    // arrives.
    var smsText by remember(receipt.receiptId) { mutableStateOf<String?>(null) }
    LaunchedEffect(receipt.receiptId) {
        smsText = try {
            // A configuration warning is turned into its reason text and shown in place of the SMS
            // text.
            fetchPickupReceiptSmsState(context, customerCode, personnelJwt, receipt.receiptId).let { state ->
                state.configurationWarning?.let(::pickupSmsReason) ?: state.text
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // A failed lookup shows its message as the SMS state instead of an error line.
            failure.message ?: "وضعیت پیامک در دسترس نیست."
        }
    }
    Column(modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("رسید ${receipt.receiptId}", color = OrdersNavy, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        DetailInfo("تعداد لباس", receipt.totalQuantity.toString())
        receipt.factorNumber?.let { DetailInfo("شماره فاکتور", it.toString()) }
        // Each line is labelled with its service name, or with its group name when the service
        // name is blank.
        items.forEach { item -> DetailInfo(item.serviceName.ifBlank { item.groupName }, "${item.quantity} عدد") }
        DetailInfo("وضعیت پیامک", smsText ?: "در حال استعلام…")
        // Only a receipt not yet invoiced offers the edit.
        if (receipt.invoicedAt == null) {
            Button(onClick = { onEdit(items) }, modifier = Modifier.fillMaxWidth()) { Text("اصلاح رسید") }
        }
    }
}

/**
 * The mission id is required and throws when missing; every other field falls back to zero or an
 * empty string.
 */
internal fun courierMission(item: JSONObject) = CourierMission(
    id = item.getLong("id"),
    localMissionId = item.optInt("localMissionId"),
    customerName = item.optString("customerName", ""),
    mobile = item.optString("customerMobile", ""),
    phone = item.optString("customerPhone", ""),
    address = item.optString("customerAddress", ""),
    description = item.optString("description", ""),
    status = item.optInt("status", 0),
)

/**
 * isNull is true for a missing key and for JSON null, so both give null rather than a string.
 */
private fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else optString(key)

/**
 * A missing, null, zero or negative value gives null: for example, a localFactorId of 0 means
 * there is no factor.
 */
private fun JSONObject.positiveIntOrNull(key: String): Int? = if (isNull(key)) null else optInt(key).takeIf { it > 0 }

/**
 * Only receiptId is required; invoicedAt decides which tab the receipt lands in.
 */
internal fun courierReceipt(item: JSONObject) = CourierReceipt(
    receiptId = item.getLong("receiptId"),
    missionId = item.optLong("missionId"),
    totalQuantity = item.optInt("totalQuantity"),
    createdAt = item.optString("createdAt", ""),
    status = item.optInt("status", 0),
    viewedAt = item.stringOrNull("viewedAt"),
    localFactorId = item.positiveIntOrNull("localFactorId"),
    factorNumber = item.positiveIntOrNull("factorNumber"),
    invoicedAt = item.stringOrNull("invoicedAt"),
)

/**
 * A receipt without an items array has no lines; missing fields in a line default to zero or an
 * empty string.
 */
private fun courierReceiptItems(item: JSONObject): List<CourierReceiptItem> {
    val rows = item.optJSONArray("items") ?: return emptyList()
    return (0 until rows.length()).map(rows::getJSONObject).map { row ->
        CourierReceiptItem(row.optLong("id"), row.optInt("localServiceId"), row.optString("serviceName"), row.optString("groupName"), row.optInt("quantity"))
    }
}

/** One tab cell of CourierOrdersScreenContent. */
@Composable
internal fun CourierOrderTabLabel(active: Boolean, label: String, count: String) = CourierOrderCountContent(active, label, count)()

/** One new mission row of CourierOrdersScreenContent. */
@Composable
internal fun LazyItemScope.CourierMissionItem(
    missions: List<CourierMission>,
    index: Int,
    selectedMission: MutableState<CourierMission?>,
    selectedQuantities: MutableState<Map<Int, Int>>,
    showServiceSelection: MutableState<Boolean>,
) = MissionItemContent(missions, selectedMission, selectedQuantities, showServiceSelection)(this, index)

/**
 * A blank address shows a fixed note instead of an empty line.
 */
@Composable
internal fun CourierMissionCard(mission: CourierMission, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick), RoundedCornerShape(14.dp), CardDefaults.cardColors(containerColor = Color.White), border = BorderStroke(1.dp, OrdersNavy)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(mission.customerName, color = OrdersNavy, fontWeight = FontWeight.Bold)
            Text(mission.address.ifBlank { "آدرس ثبت نشده است" }, color = Color.Gray, fontSize = 13.sp)
        }
    }
}

/** The mission number badge of CourierMissionDetailColumnContent. */
@Composable
internal fun MissionSurfaceContent(mission: CourierMission) =
    Text("مأموریت ${mission.localMissionId}", Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = DetailNavy, fontSize = 12.sp)

@Composable
internal fun DetailInfo(label: String, value: String) {
    Column {
        Text(label, color = Color.Gray, fontSize = 12.sp)
        Text(value, color = DetailNavy, fontSize = 15.sp)
    }
}

@Composable
internal fun IssuedReceiptsHeader() =
    Text("رسیدهایی که هنوز فاکتور نشده\u200cاند قابل اصلاح هستند.", color = Color.Gray, fontSize = 12.sp)

/**
 * Tapping the card selects the receipt, which opens CourierReceiptDetail.
 */
@Composable
internal fun IssuedReceiptItem(receipts: List<CourierReceipt>, index: Int, selectedReceipt: MutableState<CourierReceipt?>) =
    CourierReceiptCard(receipts[index], SelectReceiptAction(receipts[index], selectedReceipt))

/**
 * Uses the same card and selection as issued receipts; the detail hides the edit once invoicedAt
 * is set.
 */
@Composable
internal fun InvoicedReceiptItem(receipts: List<CourierReceipt>, index: Int, selectedReceipt: MutableState<CourierReceipt?>) =
    CourierReceiptCard(receipts[index], SelectReceiptAction(receipts[index], selectedReceipt))

@Composable
private fun CourierReceiptCard(receipt: CourierReceipt, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick), RoundedCornerShape(14.dp), CardDefaults.cardColors(containerColor = Color.White), border = BorderStroke(1.dp, OrdersNavy)) {
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("رسید ${receipt.receiptId}", color = OrdersNavy, fontWeight = FontWeight.Bold)
            // A receipt with a factor number shows that number; otherwise it shows its piece
            // count.
            Text(receipt.factorNumber?.let { "فاکتور $it" } ?: "${receipt.totalQuantity} قلم", color = OrdersOrange)
        }
    }
}
