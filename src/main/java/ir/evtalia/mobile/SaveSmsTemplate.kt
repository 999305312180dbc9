/*
 * Validates an SMS template and saves it for one customer's laundry pickup receipt event with a
 * PUT to the online API. Compose states report the progress and the result. The saving flag covers
 * the whole call, and each outcome sets the message and error states.
 */
package ir.evtalia.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import ir.evtalia.mobile.auth.AuthSessionStore
import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

private suspend fun saveSmsTemplate(
    customerCode: String,
    client: EvtaliaApiClient,
    templateSaving: MutableState<Boolean>,
    templateMessage: MutableState<String>,
    sessionStore: AuthSessionStore,
    templateText: MutableState<TextFieldValue>,
    templateEnabled: MutableState<Boolean>,
    notification: MutableState<EvtaliaNotificationMessage>,
    templateError: MutableState<Boolean>
) {
    // Set before validation so the UI shows saving during the checks too; the finally block clears
    // it on every path.
    templateSaving.value = true
    templateMessage.value = ""
    try {
        // The token is read on the IO dispatcher, off the calling thread.
        val jwt = withContext(Dispatchers.IO) { sessionStore.token }
        // Validation failures are thrown here and caught by the generic Exception handler, which
        // shows their message.
        if (jwt.isNullOrBlank()) {
            throw IllegalArgumentException("نشست مدیر معتبر نیست.")
        }
        if (templateText.value.text.isBlank()) {
            throw IllegalArgumentException("متن پیامک نمی\u200cتواند خالی باشد.")
        }
        // A 2000-character text passes; a 2001-character text is rejected.
        if (templateText.value.text.length > 2000) {
            throw IllegalArgumentException("حداکثر طول متن ۲۰۰۰ کاراکتر است.")
        }

        val request = JSONObject()
            .put("customerCode", customerCode)
            .put("eventType", "LaundryPickupReceiptCreated")
            .put("templateText", templateText.value.text)
            .put("isEnabled", templateEnabled.value)

        val result = client.putJson(
            EvtaliaApiConfig.Service.ONLINE_API,
            "management/sms-templates",
            request,
            bearerToken = jwt
        )
        // A missing "success" field counts as failure; a blank server message falls back to the
        // default text in the resulting IllegalStateException.
        check(result.optBoolean("success", false)) {
            result.optString("message").ifBlank {
                "ذخیره متن پیامک ناموفق بود."
            }
        }
        templateMessage.value = ""
        notification.value = EvtaliaNotificationMessage("متن پیامک با موفقیت ذخیره شد.")
        templateError.value = false
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being shown as a save error.
        throw error
    } catch (error: EvtaliaApiClient.ApiException) {
        templateMessage.value = "HTTP ${error.statusCode}: ${error.responseMessage}"
        templateError.value = true
    } catch (error: Exception) {
        // This handler catches both the validation errors and the failed success check.
        templateMessage.value = error.message ?: "خطا در ذخیره متن"
        templateError.value = true
    } finally {
        templateSaving.value = false
    }
}
