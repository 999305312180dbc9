/*
 * Shows the courier pickup missions registered under one six-digit customer code and labels each
 * with its courier's name where one is known. A LaunchedEffect clears the state and loads the
 * missions, then the courier names, and the loading, error and warning flags pick what the screen
 * draws. Both loaders read their "data" array through getManagementApiJson, which checks the code,
 * reads the session token and rejects any response whose success flag is not true. A missions
 * failure shows an error with a retry button, while a names failure only shows a warning and falls
 * back to courier ids.
 */
package ir.evtalia.mobile

import android.content.Context
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.evtalia.mobile.auth.AuthSessionStore
import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject


@Composable
fun LaundryManagementMissionsScreen(
    customerCode: String,
    onBack: () -> Unit
) {
    // The application context is taken so that the suspended loaders hold the application's
    // context rather than the activity's.
    val context = LocalContext.current.applicationContext
    // Every state holder is keyed on customerCode, so a new code starts with a fresh list and
    // fresh flags instead of the previous customer's data.
    var missions by remember(customerCode) { mutableStateOf<List<ManagementMission>>(emptyList()) }
    var courierNames by remember(customerCode) { mutableStateOf<Map<Int, String>>(emptyMap()) }
    var loading by remember(customerCode) { mutableStateOf(true) }
    var error by remember(customerCode) { mutableStateOf<String?>(null) }
    var personnelWarning by remember(customerCode) { mutableStateOf(false) }
    // Incrementing this counter from the retry button restarts the LaunchedEffect below, because
    // it is one of the effect's keys.
    var retryKey by remember(customerCode) { mutableIntStateOf(0) }

    // Runs on first composition and again whenever customerCode or retryKey changes, and Compose
    // cancels any run that is still in progress.
    LaunchedEffect(customerCode, retryKey) {
        loading = true
        error = null
        personnelWarning = false
        // Clearing both collections first keeps results from a previous code or attempt from
        // showing under the new request.
        missions = emptyList()
        courierNames = emptyMap()
        try {
            missions = loadManagementMissions(context, customerCode)
            // Courier names are optional; a failure only shows a warning
            try {
                // Names are requested only after the missions loaded, so a missions failure skips
                // this call entirely.
                courierNames = loadCourierNames(context, customerCode)
            } catch (e: CancellationException) {
                // java.util.concurrent.CancellationException is the type that coroutine
                // cancellation throws on the JVM, so rethrowing it stops a cancelled run from
                // being shown as a warning or an error.
                throw e
            } catch (e: Exception) {
                personnelWarning = true
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The message comes from the require and check failures in getManagementApiJson, from
            // JSON parsing, or from the network call, with a fixed text when it is null.
            error = e.message ?: "خطا در دریافت مأموریت‌ها"
        } finally {
            // Runs even on cancellation, so the spinner is cleared however the attempt ends.
            loading = false
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth().height(60.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Surface(Modifier.weight(1f).fillMaxHeight(), shape = RoundedCornerShape(16.dp), color = Navy, border = BorderStroke(1.5.dp, Orange)) {
                Column(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.Center) {
                    Text("مأموریت‌های پیک", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Text("کد مجموعه: $customerCode", color = Color(0xFFFFD5A0), fontSize = 10.sp)
                }
            }
            EvtaliaBackButton(onBack)
        }
        Spacer(Modifier.height(14.dp))

        // Loading is checked before error, so a retry shows the spinner even while the old error
        // message is being reset.
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Orange) }
            error != null -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(error.orEmpty(), color = Color.Red, textAlign = TextAlign.Center)
                Spacer(Modifier.height(12.dp))
                Button(onClick = { retryKey += 1 }, colors = ButtonDefaults.buttonColors(containerColor = Navy)) { Text("تلاش مجدد") }
            }
            else -> {
                Text("تعداد مأموریت‌ها: ${missions.size}", color = Navy, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                if (personnelWarning) {
                    Spacer(Modifier.height(6.dp))
                    Text("نام پیک‌ها دریافت نشد؛ شناسه پیک نمایش داده می‌شود.", color = Color(0xFF9A6500), fontSize = 11.sp)
                }
                Spacer(Modifier.height(10.dp))
                if (missions.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("مأموریتی برای این مجموعه ثبت نشده است.", color = Color.Gray) }
                } else {
                    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                        // Keys are mission ids, which must be distinct because LazyColumn rejects
                        // duplicate keys. A courier id of 7 with no entry in courierNames is shown
                        // with the raw id 7, while a null id gets the "not assigned" label.
                        items(missions, key = { it.id }) { mission ->
                            val courierName = if (mission.assignedCourierId != null) {
                                "پیک ${courierNames[mission.assignedCourierId] ?: mission.assignedCourierId}"
                            } else {
                                "پیک تعیین نشده"
                            }
                            ManagementMissionCard(mission = mission, courierName = courierName)
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun ManagementMissionCard(mission: ManagementMission, courierName: String) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White, border = BorderStroke(1.dp, Navy), shadowElevation = 2.dp) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(mission.customerName, Modifier.weight(1f), color = Navy, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text("شماره ${mission.localMissionId}", color = Orange, fontSize = 12.sp)
            }
            HorizontalDivider(color = Color(0xFFE6E9ED))
            Text("🛵 پیک مسئول: $courierName", color = Navy, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // The address line is left out when the server sent a blank or missing address.
            if (mission.customerAddress.isNotBlank()) Text("آدرس: ${mission.customerAddress}", color = Color.DarkGray, fontSize = 12.sp, lineHeight = 19.sp)
            Text("کد وضعیت مأموریت: ${mission.status}", color = Orange, fontSize = 11.sp)
        }
    }
}

/**
 * Reads "id" and "localMissionId" with getters that throw when they are missing, which sends the
 * screen to its error state. The other fields fall back to defaults. A courier id that is JSON
 * null, missing, zero or negative (for example -3) becomes null, because optInt returns 0 for a
 * missing key and takeIf keeps only positive values.
 */
private suspend fun loadManagementMissions(context: Context, customerCode: String): List<ManagementMission> {
    val data = getManagementApiJson(context, "laundry/pickup-missions/manager", customerCode).getJSONArray("data")
    return List(data.length()) { index ->
        val item = data.getJSONObject(index)
        ManagementMission(
            id = item.getLong("id"),
            localMissionId = item.getInt("localMissionId"),
            customerName = item.optString("customerName", ""),
            customerAddress = item.optString("customerAddress", ""),
            assignedCourierId = if (item.isNull("assignedCourierId")) null else item.optInt("assignedCourierId").takeIf { it > 0 },
            status = item.optInt("status", 0)
        )
    }
}

/**
 * Builds a map from localDriverId to fullName. Entries with an id of zero or below, a blank name
 * or the literal text "null" are skipped. A later entry with the same id overwrites an earlier
 * one.
 */
private suspend fun loadCourierNames(context: Context, customerCode: String): Map<Int, String> {
    val data = getManagementApiJson(context, "personnel-sync", customerCode).getJSONArray("data")
    val names = linkedMapOf<Int, String>()
    repeat(data.length()) { index ->
        val item = data.getJSONObject(index)
        // A missing localDriverId throws here, so the whole names load fails and only the warning
        // is shown.
        val id = item.getInt("localDriverId")
        val name = item.optString("fullName", "")
        if (id > 0 && name.isNotBlank() && name != "null") {
            names[id] = name
        }
    }
    return names
}

private suspend fun getManagementApiJson(
    context: Context,
    endpoint: String,
    customerCode: String
): JSONObject {
    // The customer code must be exactly six digits
    require(customerCode.matches(Regex("^[0-9]{6}$"))) { "کد مجموعه نامعتبر است." }
    // The token is read on Dispatchers.IO rather than on the caller's dispatcher, and the next
    // line rejects a null or blank token before any request is sent.
    val token = withContext(Dispatchers.IO) {
        AuthSessionStore(context.applicationContext).getToken()
    }
    require(!token.isNullOrBlank()) { "نشست مدیر معتبر نیست." }
    // The customer code goes to the client as the "customerCode" parameter.
    return EvtaliaApiClient(context).get(
        EvtaliaApiConfig.Service.ONLINE_API,
        endpoint,
        mapOf("customerCode" to customerCode),
        token
    )
        .also { response ->
            check(response.optBoolean("success", false)) {
                response.optString("message").takeIf(String::isNotBlank)
                    ?: "دریافت اطلاعات ناموفق بود."
            }
        }
}
