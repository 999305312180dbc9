/*
 * Loads a laundry's services for a six-digit customer code from services-sync, the neighbour of
 * personnel-sync, with the given token or else the stored manager token.
 */
package ir.evtalia.mobile

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import ir.evtalia.mobile.auth.AuthSessionStore
import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks the code, picks the token, and calls services-sync on the ONLINE_API service. The reply's
 * data array is then mapped into LaundryService values with prices formatted in toman. Failures
 * surface as exceptions carrying a user-facing message. LaundryServicesLoader calls it from an
 * effect and either shows progress and errors or hands the loaded list to its content.
 */
internal suspend fun fetchLaundryServices(context: Context, customerCode: String, bearerToken: String? = null): List<LaundryService> {
    // Exactly six ASCII digits; "12345" fails, and so does a code written in Persian digits.
    if (!customerCode.matches(Regex("[0-9]{6}"))) throw IllegalArgumentException("کد مجموعه معتبر نیست.")
    // The store is read only when no token is passed. An empty string passed in is kept and is
    // then rejected on the next line.
    val token = bearerToken ?: withContext(Dispatchers.IO) { AuthSessionStore(context.applicationContext).getToken() }
    if (token.isNullOrBlank()) throw IllegalArgumentException("نشست مدیر یافت نشد. لطفاً دوباره وارد شوید.")
    val response = EvtaliaApiClient(context).get(
        service = EvtaliaApiConfig.Service.ONLINE_API,
        endpoint = "services-sync",
        query = mapOf("customerCode" to customerCode),
        bearerToken = token,
    )
    if (!response.optBoolean("success", false)) {
        throw IllegalStateException(response.optString("message").ifBlank { "دریافت فهرست خدمات ناموفق بود." })
    }
    // getJSONArray throws if "data" is missing, and so does getInt below for an item without an
    // id. Either failure reaches the caller as an ordinary exception.
    val data = response.getJSONArray("data")
    return List(data.length()) { index ->
        val item = data.getJSONObject(index)
        LaundryService(item.getInt("id"), item.optString("name"), item.optString("group"), "%,d تومان".format(item.optLong("price")))
    }
}

/** Loads the services once per code, showing progress or the error with a retry, then [content]. */
@Composable
internal fun LaundryServicesLoader(customerCode: String, bearerToken: String?, onBack: () -> Unit, content: @Composable (List<LaundryService>) -> Unit) {
    val context = LocalContext.current
    // Keyed on the code, so a different code resets the list and error and shows progress again.
    var services by remember(customerCode) { mutableStateOf<List<LaundryService>?>(null) }
    var error by remember(customerCode) { mutableStateOf<String?>(null) }
    var retry by remember { mutableIntStateOf(0) }
    // Restarts on a new code or a retry; a list already loaded stays shown even if a later attempt
    // fails.
    LaunchedEffect(customerCode, retry) {
        error = null
        try {
            services = fetchLaundryServices(context, customerCode, bearerToken)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            error = failure.message ?: "دریافت فهرست خدمات ناموفق بود."
        }
    }
    val loaded = services
    if (loaded != null) return content(loaded)
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        EvtaliaBackButton(onBack = onBack)
        val message = error
        if (message == null) CircularProgressIndicator() else {
            Text(message, color = BrandRed)
            OutlinedButton(onClick = { retry++ }) { Text("تلاش دوباره") }
        }
    }
}
