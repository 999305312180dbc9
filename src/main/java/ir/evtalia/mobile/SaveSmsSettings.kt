/*
 * Sends the SMS panel's master switch, per-event enabled flags and template texts to the server.
 * The server's reply is then passed to applySmsSettings to update the same state. busy is raised
 * for the whole call and reset in finally. onMessage runs only after both the save and the apply
 * succeed.
 */
package ir.evtalia.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.input.TextFieldValue
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject
import ir.evtalia.mobile.auth.AuthSessionStore
import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ذخیره تنظیمات پنل پیامک، اعمال پاسخ سرور و نمایش پیام موفقیت.
suspend fun saveSmsSettings(
    settings: JSONObject, api: ClApi, onMessage: (String) -> Unit,
    busy: MutableState<Boolean>, error: MutableState<String?>, enabled: SnapshotStateMap<String, Boolean>, texts: SnapshotStateMap<String, TextFieldValue>,
    master: MutableState<Boolean>, data: MutableState<JSONObject>
) {
    busy.value = true; error.value = null
    try {
        // One entry is built per template in settings, keyed by eventType. An event missing from
        // enabled is sent as disabled, and one missing from texts is sent with empty text.
        val arr = JSONArray(); clObjects(settings.optJSONArray("templates")).forEach { val ev = str(it, "eventType"); arr.put(JSONObject().put("eventType", ev).put("enabled", enabled[ev] == true).put("text", texts[ev]?.text ?: "")) }
        // rowVer from the loaded settings is sent back unchanged with the request body.
        val response = api.save("sms-settings", JSONObject().put("enabled", master.value).put("rowVer", str(settings, "rowVer")).put("templates", arr), true)
        // The state is rebuilt from the server's response, not from the values just sent.
        applySmsSettings(texts, enabled, data, master, response)
        onMessage("تنظیمات پیامک ذخیره شد.")
    } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message } finally { busy.value = false }
}

/*
 * Saves a customer's SMS panel settings to the online API and reports progress, errors and success
 * through Compose state holders. The private suspend function raises a saving flag, reads a JWT on
 * the IO dispatcher, validates input only when SMS is enabled, then sends a JSON PUT. On success
 * it clears the typed API key and posts a notification; on failure it writes a message and sets
 * the error flag.
 */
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
        val jwt = withContext(Dispatchers.IO) { smsSettingsJwt(sessionStore) }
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
            endpoint = "management/sms-settings",
            body = request,
            bearerToken = jwt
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
