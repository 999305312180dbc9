/*
 * Holds small helpers that read and write Compose MutableState text values, a dismiss guard and a
 * suspend call that sets a personnel member's initial password. The call checks its arguments
 * before any network work, posts them as JSON with the manager's JWT, and fails unless the
 * response reports success.
 */
package ir.evtalia.mobile

import android.content.Context
import androidx.compose.runtime.MutableState
import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig
import org.json.JSONObject

private fun passwordValue(passwordState: MutableState<String>) = passwordState.value

private fun setPasswordValue(
    passwordState: MutableState<String>,
    value: String
) {
    passwordState.value = value
}

private fun confirmationValue(confirmationState: MutableState<String>) =
    confirmationState.value

private fun setConfirmationValue(
    confirmationState: MutableState<String>,
    value: String
) {
    confirmationState.value = value
}

/**
 * onDismiss runs only while no save is in progress, so a dismiss request during saving is silently
 * dropped.
 */
private fun dismissUnlessSaving(
    isSaving: Boolean,
    onDismiss: () -> Unit
) {
    if (!isSaving) {
        onDismiss()
    }
}

// Validates the inputs, then sets a personnel member's initial password through the online API.
internal suspend fun setPersonnelInitialPassword(
    context: Context,
    jwt: String,
    customerCode: String,
    localDriverId: Int,
    password: String
) {
    // matches needs the whole string to be six ASCII digits: "012345" passes, "12345" fails; each
    // failing require throws IllegalArgumentException carrying its message.
    require(customerCode.matches(Regex("[0-9]{6}"))) {
        "کد مجموعه معتبر نیست."
    }
    require(localDriverId > 0) {
        "شناسه پیک معتبر نیست."
    }
    // The length is counted after no trimming, and any leading or trailing whitespace fails, so "
    // abcde" is rejected.
    require(password.length in 5..128 && password == password.trim()) {
        "رمز اولیه معتبر نیست."
    }
    require(jwt.isNotBlank()) {
        "نشست مدیر معتبر نیست."
    }
    val response = EvtaliaApiClient(context).postJson(
        service = EvtaliaApiConfig.Service.ONLINE_API,
        path = "personnel-credentials/set-initial-password",
        payload = JSONObject()
            .put("customerCode", customerCode)
            .put("localDriverId", localDriverId)
            .put("password", password),
        jwt = jwt
    )
    // A missing success flag counts as failure; check throws IllegalStateException with the server
    // message, or the fallback text when that message is blank.
    check(response.optBoolean("success", false)) {
        response.optString("message").ifBlank { "ثبت رمز اولیه ناموفق بود." }
    }
}
