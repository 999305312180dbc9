/*
 * Shows a right-to-left list of the businesses tied to either a staff (personnel) session or the
 * signed-in manager, loaded over the network, and decides what a tap on each row does.
 * MyBusinessesScreen chooses the loader: loadPersonnelBusinesses when a personnel JWT is passed
 * in, otherwise loadMyBusinesses with the manager JWT read from AuthSessionStore. loadMyBusinesses
 * joins the company list with each company's product codes. Each row becomes a MyBusinessItem, and
 * its productCode picks the tap action: open the business, run verifyOwnerForBusiness, or show a
 * short notice. Loading, error, warning and verification state live in remembered Compose state,
 * and incrementing retryKey restarts the whole load.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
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
import ir.evtalia.mobile.auth.AuthSessionStore
import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private val BusinessNavy = Color(0xFF123F6C)
private val BusinessOrange = Color(0xFFFF8C00)

/**
 * Makes two GET calls, companies and then company products, and merges them into card entries. A
 * failed company call is fatal, while a failed product call only raises the warning callback. For
 * each company, the product set decides the entries. {ANDROIDLAUNDRY, MOBILE} gives two entries:
 * the unchanged base and an ANDROIDLAUNDRY copy. {ANDROIDLAUNDRY} gives only the ANDROIDLAUNDRY
 * copy. {MOBILE} gives one entry with an empty productCode. An empty set gives NO_ACTIVE_PRODUCT,
 * and a company missing from the map gives PRODUCT_UNKNOWN.
 */
private suspend fun loadMyBusinesses(
    client: EvtaliaApiClient,
    jwt: String,
    onProductWarning: (String) -> Unit = {},
): List<MyBusinessItem> {
    val json = client.get(EvtaliaApiConfig.Service.MANAGER_AUTH, "v1/company/get/companies", bearerToken = jwt)
    // A missing "ok" counts as failure. The server's message is used when it is non-blank,
    // otherwise the fixed Persian text.
    if (!json.optBoolean("ok", false)) {
        throw IOException(json.optString("message").ifBlank { "دریافت مجموعه‌ها ناموفق بود." })
    }
    // Active product codes per customer code; cleared when the products request fails.
    val productMap = mutableMapOf<String, Set<String>>()
    // Any failure inside this block is turned into a warning, so the company list still loads with
    // no product data.
    try {
        val productJson = client.get(EvtaliaApiConfig.Service.MANAGER_AUTH, "v1/company/get/company-products", bearerToken = jwt)
        if (!productJson.optBoolean("ok", false)) {
            throw IOException("دریافت محصولات مجموعه‌ها ناموفق بود.")
        }
        val productData = productJson.getJSONArray("data")
        for (i in 0 until productData.length()) {
            val company = productData.getJSONObject(i)
            val products = company.getJSONArray("products")
            val codes = mutableSetOf<String>()
            for (j in 0 until products.length()) {
                // One product code can hold several dash-separated codes. For example, "
                // androidlaundry-Mobile " becomes {"ANDROIDLAUNDRY", "MOBILE"}. Empty pieces from
                // "A--B" or a missing code are dropped. Locale.ROOT keeps upper-casing independent
                // of the device language.
                codes.addAll(
                    products.getJSONObject(j).optString("code")
                        .split('-')
                        .map { it.trim().uppercase(Locale.ROOT) }
                        .filter { it.isNotEmpty() },
                )
            }
            // getString throws if a company has no code, which empties the whole map through the
            // generic catch below. A repeated company code overwrites the earlier set.
            productMap[company.getString("code")] = codes
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so that leaving the screen or reloading stops the coroutine
        // instead of being reported as a product warning.
        throw error
    } catch (error: Exception) {
        // Clears any partly filled map so that every company falls back to PRODUCT_UNKNOWN,
        // instead of some being classified and others not.
        productMap.clear()
        // The screen stores this text and shows it with a retry button above the list.
        onProductWarning("دریافت محصولات آنلاین ممکن نشد؛ مجموعه‌های قبلی نمایش داده می‌شوند.")
    }

    // Companies are parsed only after the product step. A missing "data" array throws here and
    // reaches the screen as a load error.
    val data = json.getJSONArray("data")
    return buildList {
        for (i in 0 until data.length()) {
            val item = data.getJSONObject(i)
            val job = item.optJSONObject("job")
            val businessType = job?.optString("name") ?: ""
            // Picks an emoji from the Persian job name by substring. The first match in this order
            // wins, and anything unmatched, including a missing job, gets the office building.
            val symbol = when {
                businessType.contains("خشکشویی") -> "👕"
                businessType.contains("رستوران") -> "🍽️"
                businessType.contains("فروشگاه") -> "🛒"
                businessType.contains("کارواش") -> "🚗"
                businessType.contains("آرایشگاه") -> "✂️"
                businessType.contains("قالیشویی") -> "🧺"
                else -> "🏢"
            }
            // getString throws when a company has no code, which fails the whole load rather than
            // skipping that company.
            val code = item.getString("code")
            val products = productMap[code] ?: emptySet()
            // The job id falls back to 0 when the company has no job object.
            val base = MyBusinessItem(code, item.optString("name"), businessType, symbol, job?.optInt("id") ?: 0)
            // The three checks below are independent, so one company can add up to two entries,
            // both sharing the same customerCode.
            val cloud = products.contains("ANDROIDLAUNDRY")
            if (cloud && products.contains("MOBILE")) {
                add(base)
            }
            if (!cloud) {
                add(
                    base.copy(
                        productCode = if (!productMap.containsKey(code)) {
                            "PRODUCT_UNKNOWN"
                        } else if (products.isEmpty()) {
                            "NO_ACTIVE_PRODUCT"
                        } else {
                            ""
                        },
                    ),
                )
            }
            if (cloud) {
                add(base.copy(productCode = "ANDROIDLAUNDRY"))
            }
        }
    }
}

/**
 * Asks the online API whether the JWT's account owns the given six-digit customer code. It returns
 * the "authorized" flag, and every other outcome becomes an IOException with a Persian message.
 * The require checks throw IllegalArgumentException before any network call, for example for
 * "12345" or "1234567".
 */
private suspend fun verifyOwnerForBusiness(client: EvtaliaApiClient, jwt: String, customerCode: String): Boolean {
    require(Regex("^[0-9]{6}$").matches(customerCode)) { "کد مجموعه نامعتبر است." }
    require(jwt.isNotBlank()) { "نشست مدیر یافت نشد. لطفاً مجدداً وارد شوید." }
    // The call runs on Dispatchers.IO. The catch clauses are tried in order, so ApiException gets
    // its status-specific text before the more general IOException and Exception wrappers.
    val json = try {
        withContext(Dispatchers.IO) {
            client.postJson(
                EvtaliaApiConfig.Service.ONLINE_API,
                "owner-authorization/check",
                JSONObject().put("customerCode", customerCode),
                bearerToken = jwt,
            )
        }
    } catch (error: CancellationException) {
        // Cancellation is passed through unchanged so the caller's coroutine can stop.
        throw error
    } catch (error: EvtaliaApiClient.ApiException) {
        // Maps known HTTP statuses to fixed messages. Any other status also includes the server's
        // response message, for example "HTTP 500: …".
        val message = when (error.statusCode) {
            401 -> "HTTP 401: نشست مدیر معتبر نیست؛ مجدداً وارد شوید."
            403 -> "HTTP 403: مالکیت این مجموعه برای حساب شما تأیید نشد."
            404 -> "HTTP 404: مسیر بررسی مالکیت در EvtaliaOnline یافت نشد."
            502, 503, 504 -> "HTTP ${error.statusCode}: سرویس بررسی مالکیت موقتاً در دسترس نیست."
            else -> "HTTP ${error.statusCode}: خطا در بررسی مالکیت: ${error.responseMessage}"
        }
        throw IOException(message, error)
    } catch (error: IOException) {
        throw IOException(
            "خطای ارتباط با API بررسی مالکیت (${error.javaClass.simpleName}): ${error.message ?: "پاسخی دریافت نشد"}",
            error,
        )
    } catch (error: Exception) {
        throw IOException(
            "خطای بررسی مالکیت (${error.javaClass.simpleName}): ${error.message ?: "پاسخ نامعتبر"}",
            error,
        )
    }
    // A missing "success" counts as failure. The server message is used when present, otherwise
    // the literal "success=false".
    if (!json.optBoolean("success", false)) {
        throw IOException("API بررسی مالکیت پاسخ ناموفق داد: " + json.optString("message").ifBlank { "success=false" })
    }
    // The echoed code must equal the requested one, so a reply about a different business is
    // rejected instead of being read as authorization.
    if (json.optString("customerCode") != customerCode) {
        throw IOException("پاسخ بررسی مالکیت مربوط به کد مجموعه انتخاب‌شده نیست.")
    }
    // A missing "authorized" field is treated as not authorized.
    return json.optBoolean("authorized", false)
}

/**
 * Runs one tap of a business row that MyBusinessesItemContent hands over. A personnel session
 * opens its tenant at once; a manager's business opens only once the online API confirms that the
 * stored manager JWT owns its customer code. Failures become verificationError, and verifyingCode
 * is cleared on every exit so the progress bar goes away.
 */
internal suspend fun runBusinessVerification(
    personnelJwt: String?,
    onBusinessSelected: (MyBusinessItem) -> Unit,
    business: MyBusinessItem,
    apiClient: EvtaliaApiClient,
    sessionStore: AuthSessionStore,
    verificationError: MutableState<String?>,
    verifyingCode: MutableState<String?>,
) {
    try {
        if (personnelJwt != null) {
            onBusinessSelected(business)
            return
        }
        val jwt = withContext(Dispatchers.IO) { sessionStore.getJwt() }
        if (jwt.isNullOrBlank()) {
            verificationError.value = "نشست مدیر یافت نشد. لطفاً مجدداً وارد شوید."
            return
        }
        if (verifyOwnerForBusiness(apiClient, jwt, business.customerCode)) {
            onBusinessSelected(business)
        } else {
            verificationError.value = "برای این حساب مجوز مدیریت مجموعه فعلی ثبت نشده است."
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        verificationError.value = error.message ?: "بررسی مجوز مدیریت ناموفق بود."
    } finally {
        verifyingCode.value = null
    }
}

/**
 * Maps English business-type slugs to Persian labels, matching case-insensitively after trimming.
 * For example, " CarWash " gives "کارواش". Unknown values are returned exactly as given,
 * untrimmed.
 */
private fun businessTypeDisplayName(rawType: String): String =
    when (rawType.trim().lowercase(Locale.ROOT)) {
        "restaurant" -> "رستوران"
        "beauty", "beautysalon", "salon" -> "آرایشگاه"
        "carpet", "carpetwash", "carpetwashing" -> "قالیشویی"
        "retail", "store" -> "فروشگاهی"
        "laundry" -> "خشکشویی"
        "car_wash", "carwash" -> "کارواش"
        else -> rawType
    }

/**
 * Loads the businesses a staff member works for from one GET call. Only ApiException is rewrapped
 * with a status-based message. Other exceptions, including JSON parse errors, reach the caller as
 * they are.
 */
private suspend fun loadPersonnelBusinesses(client: EvtaliaApiClient, jwt: String): List<MyBusinessItem> {
    val json = try {
        client.get(EvtaliaApiConfig.Service.ONLINE_API, "personnel/tenants", bearerToken = jwt)
    } catch (error: EvtaliaApiClient.ApiException) {
        val message = when (error.statusCode) {
            401 -> "نشست پرسنل منقضی شده است؛ دوباره وارد شوید."
            403 -> "اجازه مشاهده مجموعه‌ها وجود ندارد."
            else -> "خطا در دریافت مجموعه‌های پرسنل: HTTP ${error.statusCode}"
        }
        throw IOException(message, error)
    }
    // This endpoint reports success in "success", not in the "ok" field used by the manager
    // endpoints.
    if (!json.optBoolean("success", false)) {
        throw IOException(json.optString("message").ifBlank { "دریافت مجموعه‌ها ناموفق بود." })
    }
    val data = json.getJSONArray("data")
    return buildList {
        for (i in 0 until data.length()) {
            val item = data.getJSONObject(i)
            val type = item.optString("businessType")
            // Accepts either an English slug, matched ignoring case, or a Persian word. For
            // example, "LaundryShop" gives 👕, while "carpet" matches nothing and gets 🏢.
            val symbol = when {
                type.contains("laundry", ignoreCase = true) || type.contains("خشکشویی") -> "👕"
                type.contains("restaurant", ignoreCase = true) || type.contains("رستوران") -> "🍽️"
                type.contains("carwash", ignoreCase = true) || type.contains("کارواش") -> "🚗"
                type.contains("salon", ignoreCase = true) || type.contains("آرایشگاه") -> "✂️"
                type.contains("store", ignoreCase = true) || type.contains("فروشگاه") -> "🛒"
                else -> "🏢"
            }
            add(
                MyBusinessItem(
                    item.optString("customerCode").trim(),
                    item.optString("businessName"),
                    businessTypeDisplayName(type),
                    symbol,
                    positionTitle = item.optString("positionTitle"),
                    permissions = item.optJSONArray("permissions")?.let { list -> List(list.length()) { list.optString(it) }.toSet() }.orEmpty(),
                ),
            )
        }
    }
}

/**
 * Lists businesses for a staff member when personnelJwt is non-null, otherwise for the manager
 * stored in AuthSessionStore. Only entries with productCode "MOBILE" are passed to
 * onBusinessSelected.
 */
@Composable
fun MyBusinessesScreen(
    onBusinessSelected: (MyBusinessItem) -> Unit = {},
    onBack: () -> Unit = {},
    personnelJwt: String? = null,
) {
    val context = LocalContext.current.applicationContext
    // Keyed on the application context, so the store and client are created once and reused across
    // recompositions.
    val sessionStore = remember(context) { AuthSessionStore(context) }
    val apiClient = remember(context) { EvtaliaApiClient(context) }
    var businesses by remember { mutableStateOf<List<MyBusinessItem>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var productWarning by remember { mutableStateOf<String?>(null) }
    // Each increment changes the load effect's key, which reruns the fetch.
    var retryKey by remember { mutableIntStateOf(0) }
    // Non-null while an ownership check is running. It shows the progress bar and is cleared in
    // the check's finally block.
    val verifyingCustomerCodeState = remember { mutableStateOf<String?>(null) }
    var verifyingCustomerCode by verifyingCustomerCodeState
    val verificationErrorState = remember { mutableStateOf<String?>(null) }
    var verificationError by verificationErrorState
    val temporaryNoticeState = remember { mutableStateOf<String?>(null) }
    var temporaryNotice by temporaryNoticeState
    // Temporary notices hide themselves after 3.5 seconds.
    LaunchedEffect(temporaryNotice) {
        if (temporaryNotice != null) {
            delay(3500L)
            temporaryNotice = null
        }
    }
    val scope = rememberCoroutineScope()

    // Reloads on retry or when the personnel session changes; the stored manager JWT is read on IO.
    LaunchedEffect(retryKey, personnelJwt) {
        // Clears the previous error and warning first, so stale messages do not stay up during a
        // reload.
        isLoading = true
        errorMessage = null
        productWarning = null
        try {
            businesses = if (personnelJwt != null) {
                // Personnel session: businesses the staff member works for
                loadPersonnelBusinesses(apiClient, personnelJwt)
            } else {
                // Manager session: businesses of the signed-in account
                val jwt = withContext(Dispatchers.IO) { sessionStore.getJwt() }
                // A missing or blank stored token becomes an error message with a retry button
                // instead of a request.
                if (jwt.isNullOrBlank()) {
                    throw Exception("اطلاعات ورود یافت نشد. لطفاً دوباره وارد شوید.")
                }
                // The lambda stores the product warning in screen state while the list still
                // loads.
                loadMyBusinesses(apiClient, jwt) { productWarning = it }
            }
        } catch (error: Exception) {
            // On any failure the list is emptied, so an error never appears next to old entries.
            businesses = emptyList()
            errorMessage = error.message ?: "خطا در دریافت مجموعه‌ها"
        } finally {
            // Runs on both success and failure, so the spinner always stops.
            isLoading = false
        }
    }

    // Forces right-to-left layout for the Persian text regardless of the device direction.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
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
                // The count is the number of entries, not companies. A company with both
                // ANDROIDLAUNDRY and MOBILE is counted twice.
                BusinessesHeader(
                    count = businesses.size,
                    isLoading = isLoading,
                    modifier = Modifier.weight(1f),
                )
                EvtaliaBackButton(onBack = onBack)
            }
            Spacer(modifier = Modifier.height(14.dp))
            // Shown above the list. Retry reloads both the companies and the products.
            productWarning?.let {
                Text(text = it, color = MaterialTheme.colorScheme.error)
                TextButton(
                    onClick = { retryKey++ },
                ) { Text(text = "تلاش دوباره") }
            }
            temporaryNotice?.let { message ->
                Text(
                    text = message,
                    modifier = Modifier.fillMaxWidth(),
                    color = BusinessOrange,
                    textAlign = TextAlign.Center,
                )
            }
            verifyingCustomerCode?.let {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = BusinessOrange)
                Spacer(modifier = Modifier.height(8.dp))
                Text(text = "در حال تأیید مجوز مدیریت مجموعه...", color = BusinessNavy)
                Spacer(modifier = Modifier.height(8.dp))
            }
            verificationError?.let {
                Text(text = it, modifier = Modifier.fillMaxWidth(), color = Color.Red, textAlign = TextAlign.Center)
                Spacer(modifier = Modifier.height(10.dp))
            }

            when {
                // Order matters: loading hides any error, and an error hides the empty-list
                // message.
                isLoading -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = BusinessOrange)
                    }
                }

                errorMessage != null -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(text = errorMessage.orEmpty(), color = Color.Red, textAlign = TextAlign.Center)
                        Spacer(modifier = Modifier.height(14.dp))
                        Button(onClick = { retryKey++ }, colors = ButtonDefaults.buttonColors(containerColor = BusinessNavy)) {
                            Text(text = "تلاش دوباره", color = Color.White)
                        }
                    }
                }

                businesses.isEmpty() -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            text = "مجموعه‌ای برای این حساب ثبت نشده است.",
                            color = Color.Gray,
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        contentPadding = PaddingValues(bottom = 16.dp),
                    ) {
                        // The key joins customerCode and productCode because one company can
                        // produce two rows with different product codes.
                        // Each row is drawn by MyBusinessesItemContent, which routes a tap through
                        // runBusinessVerification and shares the verification state with this screen.
                        items(businesses.size, key = { "${businesses[it].customerCode}:${businesses[it].productCode}" }) { index ->
                            MyBusinessesItemContent(
                                businesses, personnelJwt, scope, verifyingCustomerCodeState, temporaryNoticeState,
                                verificationErrorState, onBusinessSelected, apiClient, sessionStore,
                            )(this, index)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Title bar whose orange badge shows a spinner while loading, otherwise the entry count.
 */
@Composable
private fun BusinessesHeader(count: Int, isLoading: Boolean, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.height(60.dp),
        shape = RoundedCornerShape(16.dp),
        color = BusinessNavy,
        border = BorderStroke(1.5.dp, BusinessOrange),
        shadowElevation = 3.dp,
    ) {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(text = "🏢", fontSize = 18.sp)
            Text(
                text = "مجموعه‌های مرتبط با حساب من",
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 14.sp,
                softWrap = true,
            )
            Surface(shape = RoundedCornerShape(10.dp), color = BusinessOrange) {
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.padding(horizontal = 8.dp).size(18.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text(text = "$count مجموعه لایسنس‌دار", modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp), color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                }
            }
        }
    }
}

/**
 * Clickable card for one entry. ANDROIDLAUNDRY rows show a fixed app label in place of the
 * business type, and the position line appears only when positionTitle is non-blank.
 */
@Composable
internal fun BusinessCard(business: MyBusinessItem, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        border = BorderStroke(1.dp, BusinessNavy),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 88.dp).padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Surface(shape = RoundedCornerShape(14.dp), color = Color(0xFFFFF0DD)) {
                Text(text = business.symbol, modifier = Modifier.padding(8.dp), fontSize = 24.sp)
            }
            Spacer(modifier = Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                Text(text = business.businessName, color = BusinessNavy, fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 19.sp, softWrap = true)
                Text(text = if (business.productCode == "ANDROIDLAUNDRY") "نرم‌افزار اندرویدی خشکشویی" else business.businessType, color = Color.Gray, fontSize = 12.sp)
                if (business.positionTitle.isNotBlank()) {
                    Text(text = "سمت: ${business.positionTitle}", color = Color.Gray, fontSize = 12.sp)
                }
                Text(text = "کد مجموعه: ${business.customerCode}", color = BusinessOrange, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(modifier = Modifier.width(6.dp))
            Text(text = "‹", color = BusinessOrange, fontSize = 26.sp, textAlign = TextAlign.Center)
        }
    }
}
