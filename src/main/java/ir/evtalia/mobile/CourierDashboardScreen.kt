/*
 * Shows a courier's dashboard. It first checks the six-digit customer code and the personnel
 * token. It then loads pickup missions, pickup receipts and delivery missions from the online API
 * and turns them into two counts shown on cards. A second effect takes the first receipt's id from
 * that load, asks for that receipt's SMS state, and shows a warning strip when the result calls
 * for one. Both effects restart when refreshKey is bumped by the reload buttons. Each card shows
 * its count, a spinner while the count is null, or a red mark once loading has failed.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Colors shared by the screen header and DashboardCard, so changing them restyles the borders,
 * titles and count text together.
 */
private val DashboardNavy = Color(0xFF123F6C)
private val DashboardOrange = Color(0xFFFF8C00)

@Composable
fun CourierDashboardScreen(
    customerCode: String,
    personnelJwt: String,
    onBack: () -> Unit,
    onPickupClick: () -> Unit,
    onDeliveryClick: () -> Unit,
    onConnectClick: () -> Unit = {},
) {
    // The application context, not the activity, is passed to the API client and the SMS lookup
    // that run inside the effects below.
    val context = LocalContext.current.applicationContext
    // A null count means not yet loaded. DashboardCard shows a spinner or an error mark for null,
    // and a badge for any number, including zero.
    var pickupCount by remember { mutableStateOf<Int?>(null) }
    var deliveryCount by remember { mutableStateOf<Int?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumped by either reload button. It is a key of both LaunchedEffects, so each increment
    // cancels any running load and starts a fresh one.
    var refreshKey by remember { mutableIntStateOf(0) }
    var showSupportInfo by remember { mutableStateOf(false) }
    // Keyed on the code and token so the SMS state starts clean when a different courier session
    // is shown, instead of carrying over the previous warning.
    var smsWarning by remember(customerCode, personnelJwt) { mutableStateOf<String?>(null) }
    var smsCheckFailed by remember(customerCode, personnelJwt) { mutableStateOf(false) }
    // Written by the first effect and read as a key by the second, which is how the SMS check
    // waits until the receipt list has loaded.
    var latestReceiptId by remember(customerCode, personnelJwt) { mutableStateOf<Long?>(null) }

    LaunchedEffect(customerCode, personnelJwt, refreshKey) {
        // Resetting before loading sends the cards back to their spinners on every refresh.
        // Clearing latestReceiptId also restarts the SMS effect, which then returns early until a
        // new id arrives.
        pickupCount = null
        deliveryCount = null
        error = null
        latestReceiptId = null

        try {
            // Exactly six ASCII digits: "012345" passes, while "12345" or "12a456" throw, and the
            // message ends up as the error text shown under the cards.
            if (!Regex("^[0-9]{6}$").matches(customerCode)) {
                throw IllegalArgumentException("کد مجموعه نامعتبر است.")
            }
            if (personnelJwt.isBlank()) {
                throw IllegalArgumentException("نشست پرسنل معتبر نیست.")
            }

            val client = EvtaliaApiClient(context)
            val service = EvtaliaApiConfig.Service.ONLINE_API

            // A JSONException from getJSONArray or getLong below is caught by the general handler
            // and shown as the error.
            val activePickupResponse = client.get(
                service,
                "laundry/pickup-missions/courier",
                mapOf("customerCode" to customerCode),
                personnelJwt,
            )
            if (!activePickupResponse.optBoolean("success", false)) {
                throw IllegalStateException("دریافت مأموریت‌های جمع‌آوری ناموفق بود.")
            }

            val pickupReceiptResponse = client.get(
                service,
                "laundry/pickup-receipts/courier",
                mapOf("customerCode" to customerCode),
                personnelJwt,
            )
            if (!pickupReceiptResponse.optBoolean("success", false)) {
                throw IllegalStateException("دریافت رسیدهای پیک ناموفق بود.")
            }
            // Ids of missions that already have a pickup receipt; a set, so several receipts for
            // the same mission count once.
            val activePickupMissionIds = mutableSetOf<Long>()
            val pickupReceiptData = pickupReceiptResponse.getJSONArray("data")
            if (pickupReceiptData.length() > 0) {
                // The first receipt in the returned array is the one whose SMS state is checked. A
                // missing, zero or negative receiptId leaves it null, so no SMS check runs.
                latestReceiptId = pickupReceiptData
                    .getJSONObject(0)
                    .optLong("receiptId", 0L)
                    .takeIf { it > 0L }
            }
            for (index in 0 until pickupReceiptData.length()) {
                activePickupMissionIds += pickupReceiptData
                    .getJSONObject(index)
                    .getLong("missionId")
            }

            // Pickups still to be done are the courier's missions with no receipt yet: missions 5,
            // 7 and 9 with a receipt for mission 7 give a count of 2.
            var outstandingPickupCount = 0
            val activePickupMissions = activePickupResponse.getJSONArray("data")
            for (index in 0 until activePickupMissions.length()) {
                val missionId = activePickupMissions.getJSONObject(index).getLong("id")
                if (missionId !in activePickupMissionIds) {
                    outstandingPickupCount += 1
                }
            }
            // Set before the delivery request, so if that request fails the pickup card keeps its
            // number while the delivery card shows the error mark.
            pickupCount = outstandingPickupCount

            val deliveryResponse = client.get(
                service,
                "laundry/delivery-missions/courier",
                mapOf("customerCode" to customerCode),
                personnelJwt,
            )
            if (!deliveryResponse.optBoolean("success", false)) {
                throw IllegalStateException("دریافت مأموریت‌های تحویل ناموفق بود.")
            }
            // Every returned delivery mission is counted; unlike pickups, none are filtered out.
            deliveryCount = deliveryResponse.getJSONArray("data").length()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // The messages of the checks above are user-facing Persian text; an exception without
            // a message falls back to a generic one.
            error = exception.message ?: "خطا در دریافت اطلاعات داشبورد"
        }
    }


    // Runs once the first effect sets latestReceiptId, and again on every refresh. The warning and
    // the failure flag are cleared first, so a stale banner does not survive a reload.
    LaunchedEffect(customerCode, personnelJwt, latestReceiptId, refreshKey) {
        smsWarning = null
        smsCheckFailed = false
        val receiptId = latestReceiptId ?: return@LaunchedEffect
        try {
            val status = fetchPickupReceiptSmsState(
                context,
                customerCode,
                personnelJwt,
                receiptId,
            )
            // A configuration warning takes priority and is turned into text by pickupSmsReason.
            // Otherwise only statuses 3 and 4 produce a banner quoting the status text, and any
            // other status leaves no warning.
            smsWarning = status.configurationWarning?.let(::pickupSmsReason)
                ?: if (status.status == 3 || status.status == 4) {
                    "آخرین رسید: ${status.text}"
                } else {
                    null
                }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            // A failed SMS lookup does not touch error, so the counts still display; only the
            // banner switches to its generic unavailable text.
            smsCheckFailed = true
        }
    }

    // Forced right-to-left for the Persian labels. Alignment.Start and the row order below are
    // therefore mirrored, putting leading content on the right.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(8.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An empty navy bar with an orange border that takes the remaining row width
                // beside the back button.
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    shape = RoundedCornerShape(16.dp),
                    color = DashboardNavy,
                    border = BorderStroke(1.5.dp, DashboardOrange),
                )
                {}
                EvtaliaBackButton(onBack)
            }

            // The banner appears either for a concrete warning or when the lookup threw; a null
            // warning with the failure flag set shows the fallback sentence.
            if (smsWarning != null || smsCheckFailed) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFFFFF3DF),
                ) {
                    Text(
                        text = smsWarning ?: "وضعیت ارسال پیامک آخرین رسید هم‌اکنون در دسترس نیست.",
                        modifier = Modifier.padding(10.dp),
                        color = DashboardOrange,
                        fontSize = 11.sp,
                    )
                }
            }

            Text(
                text = "مأموریت‌های فعال شما",
                color = DashboardNavy,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )

            // مأموریت 1: سفارش‌های قابل دریافت
            DashboardCard(
                symbol = "🛵",
                title = "سفارش‌های قابل دریافت",
                subtitle = "دریافت لباس از مشتری",
                count = pickupCount,
                onClick = onPickupClick,
                hasError = error != null,
            )

            // مأموریت 2: فاکتورهای آماده تحویل
            DashboardCard(
                symbol = "📦",
                title = "فاکتورهای آماده تحویل",
                subtitle = "تحویل لباس آماده به مشتری",
                count = deliveryCount,
                onClick = onDeliveryClick,
                hasError = error != null,
            )

            // مأموریت 3: پشتیبانی
            DashboardCard(
                symbol = "🎧",
                title = "پشتیبانی",
                subtitle = "ارتباط با پشتیبانی مجموعه",
                count = null,
                onClick = onConnectClick,
                hasError = false,
            )

            // خطا و refresh
            if (error != null) {
                Text(
                    text = error ?: "",
                    color = Color.Red,
                    fontSize = 12.sp,
                )
                // Both reload buttons bump the same key. The outlined, more prominent one is shown
                // only when loading failed.
                OutlinedButton(
                    onClick = { refreshKey += 1 },
                ) {
                    Text("بارگذاری مجدد", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            } else {
                TextButton(onClick = { refreshKey += 1 }) {
                    Text("بارگذاری مجدد", color = DashboardNavy.copy(alpha = 0.7f), fontSize = 11.sp)
                }
            }
        }

        if (showSupportInfo) {
            AlertDialog(
                onDismissRequest = { showSupportInfo = false },
                confirmButton = {
                    TextButton(onClick = { showSupportInfo = false }) {
                        Text("بستن")
                    }
                },
                title = { Text("پشتیبانی") },
                text = { Text("ارتباط با پشتیبانی مجموعه") },
            )
        }
    }
}

/**
 * Draws one mission card: an icon, a title and subtitle, and a trailing indicator chosen from
 * count, title and hasError.
 */
@Composable
private fun DashboardCard(
    symbol: String,
    title: String,
    subtitle: String,
    count: Int?,
    onClick: () -> Unit,
    hasError: Boolean = false,
) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, DashboardNavy),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // کارت تحویل به‌جای نماد، تصویر چوب‌لباسی دارد
            if (title == "فاکتورهای آماده تحویل") {
                // The hanger image is chosen by comparing the title with the delivery card's title
                // text, so renaming that title in CourierDashboardScreen switches the card back to
                // its emoji symbol.
                Image(
                    painter = painterResource(R.drawable.ic_bluehanger),
                    contentDescription = "لباس روی چوب‌لباسی",
                    modifier = Modifier.size(36.dp),
                )
            } else {
                Text(
                    text = symbol,
                    fontSize = 30.sp,
                )
            }

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = title,
                    color = DashboardNavy,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = subtitle,
                    color = Color.Gray,
                    fontSize = 12.sp,
                )
            }

            when {
                // The branches are checked in order. A known count always wins, even when hasError
                // is set. The support card never shows an indicator. A failed load shows a red
                // mark, and otherwise the card is still loading.
                count != null -> {
                    // شمارنده
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFFFFE8C9),
                    ) {
                        Text(
                            text = count.toString(),
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                            color = DashboardNavy,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                title == "پشتیبانی" -> {
                    // بدون spinner
                }
                // Reached only while count is null, so a card whose count loaded before the
                // failure keeps its number.
                hasError -> {
                    // علامت خطا
                    Text(
                        text = "!",
                        color = Color.Red,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                else -> {
                    // در حالت لودینگ، spinner نمایش بده
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = DashboardOrange,
                        strokeWidth = 2.dp,
                    )
                }
            }
        }
    }
}
