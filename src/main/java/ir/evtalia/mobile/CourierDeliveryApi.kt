/*
 * Submits a delivery completion and its payments to the online API and returns the mission id the
 * server confirmed. completeDelivery checks its inputs, then builds a JSON body from the draft. It
 * posts that body with the personnel JWT as the bearer token. It accepts the response only when
 * success is true and missionId matches the draft; otherwise it throws IllegalStateException.
 */
package ir.evtalia.mobile

import android.content.Context
import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig
import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object CourierDeliveryApi {
    @Throws(JSONException::class)
    suspend fun completeDelivery(
        context: Context,
        customerCode: String,
        personnelJwt: String,
        draft: DeliveryCompletionDraft
    ): Long {
        // The code must be exactly six digits: "012345" passes, while "12345" or "01234a" throws
        // IllegalArgumentException.
        require(Regex("^[0-9]{6}$").matches(customerCode)) { "کد مجموعه معتبر نیست." }
        require(personnelJwt.isNotBlank()) { "توکن پرسنل معتبر نیست." }
        val payments = JSONArray().also { array ->
            draft.payments.forEach { payment ->
                array.put(JSONObject().apply {
                    put("clientPaymentId", payment.clientPaymentId)
                    put("paymentMethod", payment.paymentMethod)
                    put("amount", BigDecimal(payment.amount))
                    // Blank optional texts are sent as JSON null rather than as empty strings.
                    put("trackingNumber", payment.trackingNumber.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                    put("description", payment.description.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                })
            }
        }
        val body = JSONObject().apply {
            put("customerCode", customerCode)
            put("missionId", draft.missionId)
            put("clientCompletionId", draft.clientCompletionId)
            put("deliveryNote", draft.deliveryNote.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            put("payments", payments)
        }
        val response = EvtaliaApiClient(context.applicationContext).postJson(
            service = EvtaliaApiConfig.Service.ONLINE_API,
            endpoint = "laundry/delivery-missions/complete",
            body = body,
            bearerToken = personnelJwt
        )
        // A missing success flag counts as failure, and a blank or absent message falls back to
        // the generic text.
        if (!response.optBoolean("success", false)) {
            error(response.optString("message").ifBlank { "ثبت تحویل در سرور تأیید نشد." })
        }
        // A missing missionId reads as 0, so it fails the check below unless the draft's id is
        // also 0.
        val missionId = response.optLong("missionId", 0L)
        if (missionId != draft.missionId) {
            error("شناسه مأموریت در پاسخ سرور مطابقت ندارد.")
        }
        return missionId
    }
}
