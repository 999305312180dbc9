/*
 * Fetches the tenants linked to a personnel session and shows them as a list the user can pick
 * from. loadPersonnelTenants sends the request through EvtaliaApiClient. It turns HTTP errors, a
 * false "success" flag or a missing "data" array into exceptions whose messages are ready to
 * display, and maps each array entry to a PersonnelTenant. PersonnelTenantsScreen runs that loader
 * in a LaunchedEffect keyed on the JWT and a retry counter, and keeps the list, loading flag and
 * error in state that resets when the JWT changes. The body then shows one of a spinner, an error
 * with retry, an empty notice or the list, and tapping a row passes that tenant to
 * onTenantSelected.
 */
package ir.evtalia.mobile

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig
import java.util.concurrent.CancellationException

/**
 * Brand colors for the header banner, the count badge, card titles, icon tiles and the retry
 * button; internal, so any file in the module can use them.
 */
internal val PersonnelNavy = Color(0xFF123F6C)

internal val PersonnelOrange = Color(0xFFFF8C00)

/**
 * Every failure leaves this function as an exception whose message is meant to be shown as is; the
 * screen catches Exception and displays error.message.
 */
private suspend fun loadPersonnelTenants(context: Context, jwt: String): List<PersonnelTenant> {
    // A blank token is rejected before any client is built, so no request goes out without a
    // token.
    if (jwt.isBlank()) {
        throw IllegalArgumentException("نشست پرسنل معتبر نیست؛ دوباره وارد شوید.")
    }

    // The application context is used so the client keeps no reference to a shorter-lived context.
    val appContext = context.applicationContext
    val client = EvtaliaApiClient(appContext)
    val response = try {
        client.get(
            service = EvtaliaApiConfig.Service.ONLINE_API,
            endpoint = "personnel/tenants",
            bearerToken = jwt,
        )
    } catch (error: EvtaliaApiClient.ApiException) {
        // Picks a fallback text by status: 401 for an expired or invalid session, 403 for missing
        // permission, 503 for an unavailable service, and 307 or 308 for a wrong server address.
        // Any other code, such as 500, is embedded in the text as "HTTP 500".
        val fallback = when (error.statusCode) {
            401 -> "نشست پرسنل معتبر نیست یا منقضی شده است؛ دوباره وارد شوید."
            403 -> "شما مجوز مشاهده مجموعه‌های پرسنل را ندارید."
            503 -> "سرویس مجموعه‌ها موقتاً در دسترس نیست."
            in listOf(307, 308) -> "نشانی امن سرور صحیح نیست."
            else -> "خطای ارتباط با سرور (HTTP ${error.statusCode})"
        }
        // A server message wins unless it is null or blank, since ifBlank turns blank into null.
        // The original ApiException is kept as the cause.
        throw IllegalStateException(error.responseMessage?.ifBlank { null } ?: fallback, error)
    }

    // A successful HTTP status is not enough: a body whose "success" is false or absent also
    // fails. It uses the server's "message", or a generic text when that is blank or missing.
    if (!response.optBoolean("success", false)) {
        throw IllegalStateException(response.optString("message").ifBlank { "دریافت مجموعه‌ها انجام نشد." })
    }

    // A missing "data" key, or one that is not an array, is treated as a malformed response rather
    // than an empty list.
    val data = response.optJSONArray("data")
        ?: throw IllegalStateException("پاسخ مجموعه‌ها ساختار معتبری ندارد.")

    val items = mutableListOf<PersonnelTenant>()
    // getJSONObject and getLong throw JSONException when an entry is not an object or lacks a
    // numeric tenantId. That fails the whole load instead of skipping the entry, while missing
    // text fields become empty strings through optString.
    for (index in 0 until data.length()) {
        val entry = data.getJSONObject(index)
        items += PersonnelTenant(
            tenantId = entry.getLong("tenantId"),
            customerCode = entry.optString("customerCode").trim(),
            businessName = entry.optString("businessName"),
            businessType = entry.optString("businessType"),
            positionTitle = entry.optString("positionTitle"),
            localDriverId = if (entry.has("localDriverId") && !entry.isNull("localDriverId")) {
                // localDriverId is null both when the key is absent and when it is JSON null; a
                // non-numeric value makes getInt throw.
                entry.getInt("localDriverId")
            } else {
                null
            },
        )
    }
    // Entries keep the order the server sent them in.
    return items
}

/**
 * Substring match on the lowercased type, covering both Persian and English keywords. The first
 * matching branch wins, so "laundry carpet" gets the laundry symbol, and blank or unknown types
 * get the last, default symbol.
 */
internal fun personnelBusinessSymbol(type: String): String {
    val normalized = type.lowercase()
    return when {
        normalized.contains("خشکشویی") || normalized.contains("laundry") -> "\uD83D\uDC55"
        normalized.contains("رستوران") || normalized.contains("restaurant") -> "\uD83C\uDF7D\uFE0F"
        normalized.contains("فروشگاه") || normalized.contains("store") || normalized.contains("retail") -> "\uD83D\uDED2"
        normalized.contains("کارواش") || normalized.contains("carwash") -> "\uD83D\uDE97"
        normalized.contains("آرایشگاه") || normalized.contains("salon") || normalized.contains("beauty") -> "✂️"
        normalized.contains("قالیشویی") || normalized.contains("carpet") -> "\uD83E\uDDFA"
        else -> "\uD83C\uDFE2"
    }
}

/**
 * Lists tenants attached to the authenticated personnel session and returns the selected account
 * context to the caller.
 */
@Composable
fun PersonnelTenantsScreen(
    personnelJwt: String,
    onTenantSelected: (PersonnelTenant) -> Unit,
    onLogout: () -> Unit,
) {
    // The application context is captured once and handed to the loader.
    val context = LocalContext.current.applicationContext
    // Every state holder is remembered per personnelJwt, so a new token discards the old list,
    // error and retry count.
    var tenants by remember(personnelJwt) { mutableStateOf<List<PersonnelTenant>>(emptyList()) }
    var isLoading by remember(personnelJwt) { mutableStateOf(true) }
    var errorMessage by remember(personnelJwt) { mutableStateOf<String?>(null) }
    // refreshKey exists only to restart the LaunchedEffect; the retry button increments it.
    var refreshKey by remember(personnelJwt) { mutableIntStateOf(0) }

    // A change of either key cancels the running load and starts a new one. Clearing errorMessage
    // first makes the spinner branch show instead of the old error.
    LaunchedEffect(personnelJwt, refreshKey) {
        isLoading = true
        errorMessage = null
        try {
            tenants = loadPersonnelTenants(context, personnelJwt)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // The list is cleared on failure so the count badge and list never show data from an
            // earlier token or attempt.
            tenants = emptyList()
            // Exceptions without a message fall back to a generic connection-failure text.
            errorMessage = error.message ?: "ارتباط با سرور برقرار نشد."
        } finally {
            // Runs after success, failure and cancellation alike, so the spinner never stays on
            // after a load ends.
            isLoading = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(modifier = Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onLogout) {
                Text("خروج از نشست پرسنل")
            }
            // weight(1f) lets the banner take all the width the logout button leaves.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .height(60.dp),
                shape = RoundedCornerShape(16.dp),
                color = PersonnelNavy,
                border = BorderStroke(1.5.dp, PersonnelOrange),
                shadowElevation = 3.dp,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 9.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("\uD83C\uDFE2", fontSize = 18.sp)
                    Text(
                        text = "مجموعه‌های مرتبط با حساب من",
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 14.sp,
                        softWrap = true,
                    )
                    Surface(shape = RoundedCornerShape(10.dp), color = PersonnelOrange) {
                        // Shows a placeholder while loading and otherwise the count; after an
                        // error the count reads 0 because the list was cleared.
                        Text(
                            text = if (isLoading) "…" else tenants.size.toString(),
                            modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.ExtraBold,
                            softWrap = false,
                        )
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(14.dp))

        // Branch order matters: a failed load also leaves tenants empty, so checking errorMessage
        // before isEmpty keeps an error from looking like an account with no tenants.
        when {
            isLoading -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = PersonnelOrange)
            }

            errorMessage != null -> Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    text = errorMessage.orEmpty(),
                    color = Color.Red,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(14.dp))
                // Incrementing refreshKey restarts the effect, which resets the error and shows
                // the spinner again.
                Button(
                    onClick = { refreshKey += 1 },
                    colors = ButtonDefaults.buttonColors(containerColor = PersonnelNavy),
                ) {
                    Text("تلاش مجدد")
                }
            }

            tenants.isEmpty() -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "مجموعه فعالی برای این حساب ثبت نشده است.",
                    color = Color.Gray,
                    textAlign = TextAlign.Center,
                )
            }

            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // tenantId is the item key, so ids must be unique: LazyColumn rejects duplicate
                // keys, and a server list that repeats an id would crash here.
                items(
                    items = tenants,
                    key = { it.tenantId },
                ) { tenant ->
                    val symbol = personnelBusinessSymbol(tenant.businessType)

                    // The whole card is the click target. The semantics block gives screen readers
                    // one description joining name, type, position and customer code.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onTenantSelected(tenant) }
                            .semantics {
                                contentDescription =
                                    "مجموعه ${tenant.businessName}، نوع ${tenant.businessType}، سمت ${tenant.positionTitle}، کد مجموعه ${tenant.customerCode}"
                            },
                        shape = RoundedCornerShape(18.dp),
                        color = Color(0xFFF2F7FC),
                        border = BorderStroke(1.dp, Color(0xFFD5E0EC)),
                        shadowElevation = 3.dp,
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Surface(
                                modifier = Modifier.size(58.dp),
                                shape = RoundedCornerShape(16.dp),
                                color = PersonnelOrange,
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    Text(text = symbol, fontSize = 26.sp)
                                }
                            }

                            Column(
                                modifier = Modifier.weight(1f),
                                horizontalAlignment = Alignment.Start,
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                // The business name may wrap to two lines, while the other fields
                                // are cut to one line with an ellipsis so cards stay close in
                                // height.
                                Text(
                                    text = tenant.businessName,
                                    color = PersonnelNavy,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Black,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Text(
                                    text = tenant.businessType,
                                    color = Color(0xFF5D6778),
                                    fontSize = 12.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Text(
                                    text = "سمت: ${tenant.positionTitle}",
                                    color = Color(0xFF5D6778),
                                    fontSize = 12.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // customerCode was trimmed when it was loaded, so padding from the
                                // server never reaches this label.
                                Text(
                                    text = "کد مجموعه: ${tenant.customerCode}",
                                    color = PersonnelOrange,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Start,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
