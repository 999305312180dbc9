/*
 * Sends a courier's pickup receipt to the online API and looks up whether a mission already has
 * one: `submitPickupReceipt` creates a receipt for a mission with a POST, and
 * `updatePickupReceipt` replaces the items of an existing receipt with a PUT addressed by receipt
 * id. Both write paths filter and check quantities locally, build the same items array, and map
 * the reply onto PickupReceiptResult. Any outcome where the server may already have applied the
 * change becomes ConnectionUnknown rather than Rejected. `getPickupReceiptStatus` is the read-only
 * query that lets a caller learn the server's state before resending.
 */
package ir.evtalia.mobile

import android.content.Context
import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

suspend fun updatePickupReceipt(
    context: Context,
    receiptId: Long,
    quantities: Map<Int, Int>,
    customerCode: String,
    personnelJwt: String
): PickupReceiptResult {
    if (receiptId <= 0) return PickupReceiptResult.Rejected("شناسه رسید معتبر نیست.", 0)
    // Runs outside the try block, so a bad customer code or blank token surfaces as an
    // IllegalArgumentException to the caller instead of a Rejected result.
    validateReceiptContext(customerCode, personnelJwt)
    // Zero and negative quantities are dropped before sending, so {3 to 2, 5 to 0} sends only
    // service 3 with quantity 2.
    val selected = quantities.filterValues { it > 0 }
    if (selected.isEmpty()) return PickupReceiptResult.Rejected("حداقل یک لباس باید انتخاب شود.", 0)
    // Runs after filtering, so every sent quantity is between 1 and 999 and every service id is
    // positive.
    if (selected.any { it.key <= 0 || it.value > 999 }) {
        return PickupReceiptResult.Rejected("شناسه خدمت یا تعداد لباس معتبر نیست.", 0)
    }
    val items = JSONArray()
    selected.forEach { (serviceId, quantity) ->
        items.put(JSONObject().put("localServiceId", serviceId).put("quantity", quantity))
    }
    val request = JSONObject().put("items", items)
    val client = EvtaliaApiClient(context.applicationContext)
    try {
        val response = client.putJson(
            EvtaliaApiConfig.Service.ONLINE_API,
            "laundry/pickup-receipts/courier/$receiptId",
            request,
            mapOf("customerCode" to customerCode),
            personnelJwt
        )
        if (response.optBoolean("success", false)) {
            return PickupReceiptResult.Success(
                receiptId,
                response.optString("message").ifBlank { "اصلاح رسید با موفقیت ثبت شد." }
            )
        }
        // A reply that parsed but lacks success=true is not proof of failure, so it is reported as
        // unknown rather than rejected.
        return PickupReceiptResult.ConnectionUnknown(
            "نتیجه اصلاح رسید قطعی نیست؛ قبل از ارسال مجدد، اقلام رسید را از سرور دریافت کنید."
        )
    } catch (error: CancellationException) {
        throw error
    } catch (error: EvtaliaApiClient.ApiException) {
        // Server errors and redirects leave the outcome unknown rather than rejected.
        if (error.statusCode in 500..599 || error.statusCode == 307 || error.statusCode == 308) {
            return PickupReceiptResult.ConnectionUnknown(
                "نتیجه اصلاح رسید مشخص نیست (HTTP ${error.statusCode}). اقلام رسید را مجدداً از سرور دریافت کنید."
            )
        }
        // Any other status, for example 400 or 409, counts as a definite refusal and carries the
        // server's message and code.
        return PickupReceiptResult.Rejected(error.responseMessage, error.statusCode)
    } catch (error: Exception) {
        return PickupReceiptResult.ConnectionUnknown(
            "ارتباط هنگام اصلاح رسید قطع شد. برای جلوگیری از ارسال تکراری، ابتدا اقلام رسید را از سرور دریافت کنید."
        )
    }
}

private fun validateReceiptContext(customerCode: String, personnelJwt: String) {
    // Accepts exactly six ASCII digits, so 012345 passes but 12345 and 1234567 fail.
    require(customerCode.matches(Regex("^[0-9]{6}$"))) { "کد مجموعه معتبر نیست." }
    require(personnelJwt.isNotBlank()) { "نشست پیک معتبر نیست؛ دوباره وارد شوید." }
}

suspend fun submitPickupReceipt(
    context: Context,
    missionId: Long,
    quantities: Map<Int, Int>,
    customerCode: String,
    personnelJwt: String
): PickupReceiptResult {
    if (missionId <= 0) return PickupReceiptResult.Rejected("شناسه مأموریت معتبر نیست.", 0)
    validateReceiptContext(customerCode, personnelJwt)
    val selected = quantities.filterValues { it > 0 }
    if (selected.isEmpty()) return PickupReceiptResult.Rejected("حداقل یک لباس باید انتخاب شود.", 0)
    if (selected.any { it.key <= 0 || it.value > 999 }) {
        return PickupReceiptResult.Rejected("شناسه خدمت یا تعداد لباس معتبر نیست.", 0)
    }
    val items = JSONArray()
    selected.forEach { (serviceId, quantity) ->
        items.put(JSONObject().put("localServiceId", serviceId).put("quantity", quantity))
    }
    // Unlike the update call, the target mission travels in the body and the new receipt id comes
    // back in the reply.
    val payload = JSONObject().put("missionId", missionId).put("items", items)
    val client = EvtaliaApiClient(context.applicationContext)
    // The try is the function's value, but the early returns inside it still exit the whole
    // function.
    return try {
        val response = client.postJson(
            EvtaliaApiConfig.Service.ONLINE_API,
            "laundry/pickup-receipts",
            payload,
            mapOf("customerCode" to customerCode),
            personnelJwt
        )
        if (!response.optBoolean("success", false)) {
            return PickupReceiptResult.ConnectionUnknown(
                "نتیجه ثبت رسید قطعی نیست؛ قبل از ارسال مجدد وضعیت رسید را استعلام کنید."
            )
        }
        // A missing or non-numeric receiptId yields 0, which is treated as unknown because the
        // write may have succeeded.
        val receiptId = response.optLong("receiptId", 0L)
        if (receiptId <= 0L) {
            return PickupReceiptResult.ConnectionUnknown(
                "سرور ثبت موفق اعلام کرد، اما شناسه رسید معتبر نبود؛ قبل از ارسال مجدد وضعیت رسید را استعلام کنید."
            )
        }
        PickupReceiptResult.Success(
            receiptId,
            response.optString("message").ifBlank { "رسید با موفقیت ثبت شد." }
        )
    } catch (error: CancellationException) {
        throw error
    } catch (error: EvtaliaApiClient.ApiException) {
        // Server errors and redirects leave the outcome unknown rather than rejected.
        if (error.statusCode in 500..599 || error.statusCode == 307 || error.statusCode == 308) {
            PickupReceiptResult.ConnectionUnknown(
                "نتیجه ثبت رسید مشخص نیست (HTTP ${error.statusCode}). پیش از ارسال مجدد وضعیت رسید را استعلام کنید."
            )
        } else {
            PickupReceiptResult.Rejected(error.responseMessage, error.statusCode)
        }
    } catch (_: Exception) {
        PickupReceiptResult.ConnectionUnknown(
            "ارتباط هنگام ثبت رسید قطع شد یا نتیجه مشخص نیست؛ پیش از ارسال مجدد وضعیت رسید را استعلام کنید."
        )
    }
}

suspend fun getPickupReceiptStatus(
    context: Context,
    missionId: Long,
    customerCode: String,
    personnelJwt: String
): PickupReceiptStatus {
    // Unlike the write functions, an invalid mission id throws here instead of returning a result.
    require(missionId > 0) { "شناسه مأموریت معتبر نیست." }
    validateReceiptContext(customerCode, personnelJwt)
    // There is no try here, so network and API exceptions propagate to the caller unchanged.
    val response = EvtaliaApiClient(context.applicationContext).get(
        EvtaliaApiConfig.Service.ONLINE_API,
        "laundry/pickup-receipts/status",
        mapOf(
            "customerCode" to customerCode,
            "missionId" to missionId.toString()
        ),
        personnelJwt
    )
    if (!response.optBoolean("success", false)) {
        error("استعلام وضعیت رسید ناموفق بود.")
    }
    val hasReceipt = response.optBoolean("hasReceipt", false)
    // The id is read only when hasReceipt is true; hasReceipt=true with receiptId=0 gives null and
    // throws below, while hasReceipt=false always gives null.
    val receiptId = if (hasReceipt) response.optLong("receiptId", 0L).takeIf { it > 0 } else null
    if (hasReceipt && receiptId == null) {
        error("رسید موجود است اما شناسه آن معتبر نیست.")
    }
    return PickupReceiptStatus(hasReceipt, receiptId)
}
