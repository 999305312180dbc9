/*
 * Shows a courier the delivery missions fetched from the online API for one customer code and lets
 * them open a mission in CourierDeliveryCompletionScreen to submit its completion. A
 * LaunchedEffect keyed on customerCode, personnelJwt and refreshKey fills missions, isLoading and
 * error, and every increment of refreshKey reloads the list. A non-null selectedMission swaps the
 * list for the completion screen. isProcessing stops a second completion request while one is
 * running, and submitErrorMessage, showSubmitNotice, pendingRetry and pendingRetryError decide
 * which dialog is shown. All content is forced into right-to-left layout.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Navy fills the header tile and borders the cards, and orange is the accent for the header text
 * and the remaining-amount text.
 */
private val DeliveryNavy = Color(0xFF123F6C)
private val DeliveryOrange = Color(0xFFFF8C00)

/**
 * customerCode and personnelJwt are sent with every API call made here, and onBack is reached only
 * through the header back button while the list is showing.
 */
@Composable
fun CourierDeliveryScreen(customerCode: String, personnelJwt: String, onBack: () -> Unit) {
    // Each EvtaliaApiClient created below, in the effect and in the submit coroutines, gets the
    // application context rather than the composition's own context.
    val context = LocalContext.current.applicationContext
    var missions by remember { mutableStateOf<List<CourierDeliveryMission>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Used only as a reload trigger: any change, for example 0 to 1 after a successful submit,
    // restarts the loading LaunchedEffect.
    var refreshKey by remember { mutableIntStateOf(0) }
    // A non-null value replaces the list with the completion screen and also switches on the
    // BackHandler.
    var selectedMission by remember { mutableStateOf<CourierDeliveryMission?>(null) }
    var showSubmitNotice by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Stays true while a completion request runs; it disables submitting, the completion screen's
    // back action and dismissing the retry dialog.
    var isProcessing by remember { mutableStateOf(false) }
    var submitErrorMessage by remember { mutableStateOf<String?>(null) }
    // If either pendingRetry or pendingRetryError is non-null, the re-check dialog is drawn. Its
    // confirm button only acts when pendingRetry itself holds a draft.
    var pendingRetry by remember { mutableStateOf<DeliveryCompletionDraft?>(null) }
    var pendingRetryError by remember { mutableStateOf<String?>(null) }

    // A completion that the server refused for certain is dropped from the pending store, so a
    // corrected one can be saved; any other failure keeps it for the next visit.
    fun clearIfRefused(cause: Exception, missionId: Long) {
        if (cause is EvtaliaApiClient.ApiException && cause.statusCode in 400..499) CourierDeliveryPendingStore.clear(context, customerCode, missionId)
    }

    // Clears the mission and the notice together, so returning to the list leaves no success
    // dialog open.
    fun closeSubmittedMission() {
        selectedMission = null
        showSubmitNotice = false
    }

    // Runs only while a mission is open. The first press closes the success notice if it is
    // showing, and the next one returns to the list.
    BackHandler(enabled = selectedMission != null) {
        if (showSubmitNotice) {
            showSubmitNotice = false
        } else {
            closeSubmittedMission()
        }
    }

    // A change in any key cancels the running load and starts a new one, so the latest customer
    // code or refresh always wins.
    LaunchedEffect(customerCode, personnelJwt, refreshKey) {
        isLoading = true
        error = null
        try {
            // The code must be exactly six ASCII digits: "012345" passes, while "12345" or
            // "1234567" throws, and the thrown message becomes the on-screen error.
            if (!customerCode.matches(Regex("^[0-9]{6}$"))) {
                throw IllegalArgumentException("کد مجموعه معتبر نیست.")
            }
            val response = EvtaliaApiClient(context).get(EvtaliaApiConfig.Service.ONLINE_API, "laundry/delivery-missions/courier", mapOf("customerCode" to customerCode), personnelJwt)
            // A missing "success" field counts as failure. A blank server message is replaced by a
            // fixed fallback text.
            if (!response.optBoolean("success", false)) throw IllegalStateException(response.optString("message").ifBlank { "دریافت فاکتورهای آماده ناموفق بود." })
            val data = response.getJSONArray("data")
            // "id" and "remainingAmount" are required, and a missing one throws and fails the
            // whole list. Absent optional fields fall back to 0 or "". The amount is parsed from a
            // string into a BigDecimal, so "125000.50" keeps its decimals, and non-numeric text
            // throws NumberFormatException, which is caught below.
            missions = List(data.length()) { index ->
                val item = data.getJSONObject(index)
                CourierDeliveryMission(
                    id = item.getLong("id"),
                    factorNumber = item.optInt("factorNumber"),
                    customerName = item.optString("customerName", ""),
                    customerMobile = item.optString("customerMobile", ""),
                    customerPhone = item.optString("customerPhone", ""),
                    deliveryAddress = item.optString("deliveryAddress", ""),
                    description = item.optString("missionDescription", ""),
                    remainingAmount = BigDecimal(item.getString("remainingAmount")),
                )
            }
            // A completion left unsent on an earlier visit is offered again through the re-check dialog.
            pendingRetry = missions.firstNotNullOfOrNull { mission ->
                try { CourierDeliveryPendingStore.load(context, customerCode, mission.id) } catch (cause: IllegalStateException) { pendingRetryError = cause.message; null }
            }
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so that a load replaced by a newer one does not write an
            // error into state.
            throw cause
        } catch (cause: Exception) {
            // Clearing the list on failure keeps stale missions out of view, and the error branch
            // of the list shows the message.
            error = cause.message ?: "خطا در دریافت مأموریت‌های تحویل"
            missions = emptyList()
        } finally {
            // Runs on success, failure and cancellation. A restarted load sets the flag back to
            // true at once.
            isLoading = false
        }
    }

    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        if (pendingRetry != null || pendingRetryError != null) {
            AlertDialog(
                onDismissRequest = { if (!isProcessing) { pendingRetry = null; pendingRetryError = null } },
                title = { Text("نیاز به بررسی مجدد") },
                text = { Text(pendingRetryError ?: "تحویل قبلی ثبت نشد. لطفاً با دقت دوباره بررسی کرده و مجدداً ثبت کنید.") },
                confirmButton = { Button(onClick = {
                    val currentRetry = pendingRetry ?: return@Button
                    isProcessing = true
                    pendingRetryError = null
                    scope.launch { try { CourierDeliveryApi.completeDelivery(context, customerCode, personnelJwt, currentRetry); CourierDeliveryPendingStore.clear(context, customerCode, currentRetry.missionId); selectedMission = null; pendingRetry = null; pendingRetryError = null; refreshKey += 1 } catch (cause: Exception) { clearIfRefused(cause, currentRetry.missionId); pendingRetryError = cause.message ?: "ثبت تحویل ناموفق بود." } finally { isProcessing = false } }
                }, enabled = !isProcessing && pendingRetry != null) { Text("ثبت تحویل") } },
                dismissButton = { Button(onClick = { pendingRetry = null; pendingRetryError = null }, enabled = !isProcessing) { Text("بازکردن مجدد فرم") } },
            )
        }
        // The let block always ends with a Unit value, so the list Column after ?: renders only
        // when no mission is selected.
        selectedMission?.let { mission ->
            key(mission.id) {
                CourierDeliveryCompletionScreen(
                    missionId = mission.id,
                    factorNumber = mission.factorNumber,
                    customerName = mission.customerName,
                    customerMobile = mission.customerMobile,
                    deliveryAddress = mission.deliveryAddress,
                    remainingAmount = mission.remainingAmount,
                    isSubmitting = isProcessing,
                    onBack = { if (!isProcessing) closeSubmittedMission() },
                    onSubmit = { draft ->
                        if (!isProcessing) {
                            // The flag is set before launching, so a second tap in the same frame
                            // sees it and does nothing.
                            isProcessing = true
                            submitErrorMessage = null
                            // On success, the mission is closed, showSubmitNotice is set and
                            // refreshKey is bumped so the list reloads from the server. On
                            // failure, the mission stays selected, the form stays open and the
                            // message goes to the error dialog.
                            scope.launch { try { CourierDeliveryPendingStore.save(context, customerCode, draft); CourierDeliveryApi.completeDelivery(context, customerCode, personnelJwt, draft); CourierDeliveryPendingStore.clear(context, customerCode, draft.missionId); selectedMission = null; showSubmitNotice = true; refreshKey += 1 } catch (cause: CancellationException) { throw cause } catch (cause: Exception) { clearIfRefused(cause, draft.missionId); submitErrorMessage = cause.message ?: "ثبت تحویل ناموفق بود." } finally { isProcessing = false } }
                        }
                    },
                )
            }
            // Drawn over the completion screen. Dismissing it only clears the message and leaves
            // the mission open so the courier can try again.
            if (submitErrorMessage != null) {
                AlertDialog(
                    onDismissRequest = { submitErrorMessage = null },
                    title = { Text("ثبت تحویل ناموفق بود") },
                    text = { Text(submitErrorMessage.orEmpty()) },
                    confirmButton = { Button(onClick = { submitErrorMessage = null }) { Text("باشه") } },
                )
            }
        } ?: Column(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Spacer(Modifier.height(10.dp))
            // The title tile takes all width left after the back button, since weight(1f) splits
            // the 60dp row.
            Row(Modifier.fillMaxWidth().height(60.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Surface(Modifier.weight(1f).fillMaxHeight(), RoundedCornerShape(16.dp), DeliveryNavy, border = BorderStroke(1.5.dp, DeliveryOrange)) { Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) { Icon(Icons.AutoMirrored.Filled.Assignment, "تحویل فاکتور", tint = DeliveryOrange, modifier = Modifier.size(24.dp)); Spacer(Modifier.width(12.dp)); Text("تحویل فاکتور", color = DeliveryOrange, fontSize = 18.sp, fontWeight = FontWeight.Bold) } }
                EvtaliaBackButton(onBack = onBack)
            }
            Spacer(Modifier.height(14.dp))
            // The branch order matters: while a reload runs, the spinner wins even if an earlier
            // error existed, and an empty-list message appears only after a successful load.
            when {
                isLoading -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = DeliveryOrange) }
                // Retrying increments refreshKey, which restarts the loading effect with the same
                // customer code and token.
                error != null -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) { Text(error.orEmpty(), color = Color.Red, textAlign = TextAlign.Center); Spacer(Modifier.height(12.dp)); Button(onClick = { refreshKey++ }) { Text("تلاش مجدد") } }
                missions.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) { Text("فاکتور آماده‌ای برای تحویل ندارید.", color = Color.Gray, textAlign = TextAlign.Center) }
                else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 100.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Keying by id keeps each row's identity across reloads, and tapping a card
                    // makes it the selected mission.
                    items(missions, key = { it.id }) { mission -> DeliveryMissionCard(mission) { selectedMission = mission } }
                }
            }
        }
        // Shown over the list once a completion succeeds (the mission is closed by then).
        if (showSubmitNotice) {
            AlertDialog(
                onDismissRequest = { showSubmitNotice = false },
                title = { Text("ثبت موفق") },
                text = { Text("ثبت تحویل با موفقیت انجام شد و فاکتور از فهرست حذف شد.") },
                confirmButton = { Button(onClick = { showSubmitNotice = false }) { Text("باشه") } },
            )
        }
    }
}

@Composable
private fun DeliveryMissionCard(mission: CourierDeliveryMission, onClick: () -> Unit) {
    // The whole card is clickable and calls onClick. The caller uses that to open the completion
    // screen for this mission.
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color.White), border = BorderStroke(1.dp, DeliveryNavy)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(mission.customerName, Modifier.weight(1f), color = DeliveryNavy, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFFFFE8C9)) { Text("#${mission.factorNumber}", color = DeliveryOrange, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) }
            }
            HorizontalDivider()
            Text("📍 ${mission.deliveryAddress}", color = Color.DarkGray, fontSize = 13.sp)
            // Blank mobile, phone and description lines are left out, while the address line is
            // always shown even when empty.
            if (mission.customerMobile.isNotBlank()) Text("📱 ${mission.customerMobile}", color = Color.DarkGray, fontSize = 13.sp)
            if (mission.customerPhone.isNotBlank()) Text("☎ ${mission.customerPhone}", color = Color.DarkGray, fontSize = 13.sp)
            if (mission.description.isNotBlank()) Text("توضیحات: ${mission.description}", color = Color.Gray, fontSize = 12.sp)
            // "%,.0f" rounds to a whole number and groups thousands with the default locale's
            // separator, so 1234567.6 becomes "1,234,568" in an English locale.
            Text("مانده فاکتور: ${String.format("%,.0f", mission.remainingAmount)}", color = DeliveryOrange, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            HorizontalDivider()
            // In the enclosing right-to-left layout, TextAlign.End places this hint at the card's
            // left edge.
            Text("مشاهده جزئیات و ثبت تحویل", Modifier.fillMaxWidth(), color = DeliveryNavy, fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
        }
    }
}
