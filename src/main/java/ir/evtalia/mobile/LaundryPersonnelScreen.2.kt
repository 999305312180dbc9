/*
 * Loads personnel for a six-digit customer code by checking the code, reading the stored token,
 * making an authenticated GET and converting the JSON reply into LaundryPersonnel values. Failures
 * come back as exceptions: a bad code or missing session as IllegalArgumentException, a
 * server-reported failure as IllegalStateException.
 */
package ir.evtalia.mobile

import android.content.Context
import ir.evtalia.mobile.auth.AuthSessionStore
import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Fetches the laundry personnel list for a customer code: it validates the code, reads the
// manager's token off the main thread, calls the personnel-sync endpoint and maps each returned
// entry to a LaundryPersonnel.
private suspend fun fetchLaundryPersonnel(context: Context, customerCode: String): List<LaundryPersonnel> {
    // The whole string must be exactly six ASCII digits, so "12345" or "1234567" is rejected
    // before any storage or network work.
    if (!customerCode.matches(Regex("[0-9]{6}"))) throw IllegalArgumentException("کد مجموعه معتبر نیست.")
    // The token is read on the IO dispatcher, so callers may invoke this from the main thread
    // inside a coroutine.
    val token = withContext(Dispatchers.IO) {
        AuthSessionStore(context.applicationContext).getToken()
    }
    if (token.isNullOrBlank()) throw IllegalArgumentException("نشست مدیر یافت نشد. لطفاً دوباره وارد شوید.")
    val response = EvtaliaApiClient(context).get(
        service = EvtaliaApiConfig.Service.ONLINE_API,
        route = "personnel-sync",
        query = mapOf("customerCode" to customerCode),
        jwtToken = token
    ) as JSONObject
    // A reply without a success flag counts as failure; the server's message is used unless blank.
    if (!response.optBoolean("success", false)) {
        throw IllegalStateException(response.optString("message").ifBlank { "دریافت فهرست پیک‌ها ناموفق بود." })
    }
    // A missing data array or an entry without localDriverId throws JSONException, while the other
    // fields fall back to defaults; for example, an absent isActive reads as false.
    val data = response.getJSONArray("data")
    return List(data.length()) { index ->
        val item = data.getJSONObject(index)
        LaundryPersonnel(
            localDriverId = item.getInt("localDriverId"),
            mobile = item.optString("mobile"),
            fullName = item.optString("fullName"),
            positionTitle = item.optString("positionTitle"),
            isActive = item.optBoolean("isActive"),
            canViewCourierWorklist = item.optBoolean("canViewCourierWorklist", false),
            canCreatePickupReceipt = item.optBoolean("canCreatePickupReceipt", false)
        )
    }
}
