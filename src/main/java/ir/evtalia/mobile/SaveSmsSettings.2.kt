/*
 * Saves a customer's SMS panel settings to the online API and reports progress, errors and success
 * through Compose state holders. The private suspend function raises a saving flag, reads a JWT on
 * the IO dispatcher, validates input only when SMS is enabled, then sends a JSON PUT. On success
 * it clears the typed API key and posts a notification; on failure it writes a message and sets
 * the error flag.
 */
package ir.evtalia.mobile

import androidx.compose.runtime.MutableState
import ir.evtalia.mobile.auth.AuthSessionStore
import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private suspend fun saveSmsSettings(
    customerCode: String,
    client: EvtaliaApiClient,
    providerSaving: MutableState<Boolean>,
    providerMessage: MutableState<String>,
    sessionStore: AuthSessionStore,
    smsEnabled: MutableState<Boolean>,
    senderNumber: MutableState<String>,
    hasApiKey: MutableState<Boolean>,
    apiKey: MutableState<String>,
    panelUserName: MutableState<String>,
    notification: MutableState<EvtaliaNotificationMessage?>,
    providerError: MutableState<Boolean>
) {
    providerSaving.value = true
    providerMessage.value = ""
    try {
        val jwt = withContext(Dispatchers.IO) { socialJwt(sessionStore) }
        require(!jwt.isNullOrBlank()) { "نشست مدیر معتبر نیست." }
        if (smsEnabled.value) {
            require(senderNumber.value.isNotBlank()) { "شماره فرستنده را وارد کنید." }
            // A blank key field is accepted when a key is already stored.
            require(hasApiKey.value || apiKey.value.isNotBlank()) { "کلید API را وارد کنید." }
        }
        val request = JSONObject()
            .put("customerCode", customerCode)
            .put("panelUserName", panelUserName.value)
            .put("senderNumber", senderNumber.value)
            .put("isEnabled", smsEnabled.value)
        // The key is sent only when typed, so a blank field leaves it out of the request.
        if (apiKey.value.isNotBlank()) request.put("apiKey", apiKey.value.trim())

        val payload = client.putJson(
            service = EvtaliaApiConfig.Service.ONLINE_API,
            path = "management/sms-settings",
            payload = request,
            authorization = jwt
        )
        // A missing success field counts as failure.
        if (!payload.optBoolean("success", false)) {
            error(payload.optString("message").ifBlank { "ذخیره تنظیمات ناموفق بود." })
        }
        // Marking the key as stored lets the next save pass the check above with an empty field.
        if (apiKey.value.isNotBlank()) {
            hasApiKey.value = true
            apiKey.value = ""
        }
        providerMessage.value = ""
        notification.value = EvtaliaNotificationMessage("تنظیمات پنل با موفقیت ذخیره شد.")
        providerError.value = false
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: EvtaliaApiClient.ApiException) {
        providerMessage.value = "HTTP ${exception.statusCode}: ${exception.responseMessage}"
        providerError.value = true
    } catch (exception: Exception) {
        providerMessage.value = exception.message ?: "خطا در ذخیره تنظیمات"
        providerError.value = true
    } finally {
        // Runs on every path, including cancellation, so the saving flag is always cleared.
        providerSaving.value = false
    }
}
