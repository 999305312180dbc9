/*
 * Reads and writes four courier permission flags through the online API's
 * personnel-courier-permissions endpoint, keyed by customer code and local driver id. Both calls
 * check their inputs before any request. They then throw IllegalStateException unless the response
 * reports success.
 */
package ir.evtalia.mobile

import android.content.Context
import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig
import org.json.JSONObject

private suspend fun getCourierPermissions(
    context: Context,
    jwt: String,
    customerCode: String,
    localDriverId: Int,
): CourierPermissionState {
    // A blank session, malformed code or non-positive id fails here with IllegalArgumentException,
    // before the client is built or a request is sent.
    validateCourierPermissionContext(jwt, customerCode, localDriverId)
    val response = EvtaliaApiClient(context).get(
        EvtaliaApiConfig.Service.ONLINE_API,
        "personnel-courier-permissions",
        mapOf(
            "customerCode" to customerCode,
            "localDriverId" to localDriverId.toString(),
        ),
        jwt,
    )
    requireSuccessfulPersonnelResponse(response)
    // A flag missing from the response is read as false.
    return CourierPermissionState(
        response.optBoolean("canUseCourierApp", false),
        response.optBoolean("canViewCourierWorklist", false),
        response.optBoolean("canCreatePickupReceipt", false),
        response.optBoolean("canCompleteDelivery", false),
    )
}

private suspend fun putCourierPermissions(
    context: Context,
    jwt: String,
    customerCode: String,
    localDriverId: Int,
    canUseCourierApp: Boolean,
    canViewCourierWorklist: Boolean,
    canCreatePickupReceipt: Boolean,
    canCompleteDelivery: Boolean,
) {
    validateCourierPermissionContext(jwt, customerCode, localDriverId)
    // localDriverId is sent as a JSON number here, while the GET sends it as a string query value.
    val payload = JSONObject()
        .put("customerCode", customerCode)
        .put("localDriverId", localDriverId)
        .put("canUseCourierApp", canUseCourierApp)
        .put("canViewCourierWorklist", canViewCourierWorklist)
        .put("canCreatePickupReceipt", canCreatePickupReceipt)
        .put("canCompleteDelivery", canCompleteDelivery)
    val response = EvtaliaApiClient(context).putJson(
        EvtaliaApiConfig.Service.ONLINE_API,
        "personnel-courier-permissions",
        payload,
        jwt = jwt,
    )
    requireSuccessfulPersonnelResponse(response)
}

// Requires a manager session, a six-digit customer code and a positive driver id.
private fun validateCourierPermissionContext(jwt: String, customerCode: String, localDriverId: Int) {
    require(jwt.isNotBlank()) { "نشست مدیر معتبر نیست." }
    // matches needs the whole string to fit, so "012345" passes while "12345" or "0123456" fails.
    require(customerCode.matches(Regex("[0-9]{6}"))) { "کد مجموعه نامعتبر است." }
    require(localDriverId > 0) { "شناسه پیک معتبر نیست." }
}

private fun requireSuccessfulPersonnelResponse(response: JSONObject) {
    // A response with no success field counts as a failure. A blank or absent message falls back
    // to the fixed text.
    if (!response.optBoolean("success", false)) {
        throw IllegalStateException(response.optString("message").ifBlank { "عملیات مدیریت پرسنل ناموفق بود." })
    }
}
