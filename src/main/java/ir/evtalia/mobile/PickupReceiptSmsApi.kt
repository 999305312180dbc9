/*
 * Queries the online API for a pickup receipt's SMS delivery state and turns server error codes
 * into Persian user messages. fetchPickupReceiptSmsState sends an authenticated GET with the
 * customer code, rejects replies lacking a true success flag, and packs the fields into
 * PickupReceiptSmsState, whose text uses pickupSmsReason.
 */
package ir.evtalia.mobile

import android.content.Context

import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig

import org.json.JSONObject

/**
 * Null when the key is missing, holds JSON null, or holds a blank string.
 */
private fun JSONObject.nonNullString(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

internal suspend fun fetchPickupReceiptSmsState(
    context: Context,
    customerCode: String,
    personnelJwt: String,
    receiptId: Long
): PickupReceiptSmsState {
    // Non-positive ids throw IllegalArgumentException before any network call is made.
    require(receiptId > 0)
    val json = EvtaliaApiClient(context).get(
        EvtaliaApiConfig.Service.ONLINE_API,
        "laundry/pickup-receipts/courier/$receiptId/sms-status",
        mapOf("customerCode" to customerCode),
        personnelJwt,
    )
    // A missing or false success flag throws IllegalStateException carrying this message.
    check(json.optBoolean("success", false)) { "استعلام وضعیت پیامک ناموفق بود." }
    // status is null when smsStatus is missing or JSON null, and -1 when it is present but not
    // numeric.
    return PickupReceiptSmsState(
        status = if (json.isNull("smsStatus")) null else json.optInt("smsStatus", -1),
        errorCode = json.nonNullString("smsErrorCode"),
        configurationWarning = json.nonNullString("configurationWarning")
    )
}

internal fun pickupSmsReason(code: String?): String = when (code) {
    "SMS_OUTBOX_DISABLED" -> "موتور ارسال پیامک غیرفعال است."
    "SMS_PROVIDER_NOT_CONFIGURED" -> "تنظیمات پنل پیامک کامل نیست."
    "SMS_TEMPLATE_NOT_FOUND" -> "قالب پیامک تعریف نشده است."
    "SMS_TEMPLATE_DISABLED" -> "قالب پیامک غیرفعال است."
    "SMS_TEMPLATE_DUPLICATE" -> "قالب پیامک تکراری است."
    "SMS_TEMPLATE_EMPTY" -> "متن قالب پیامک خالی است."
    "INVALID_SMS_SENDER" -> "شماره فرستنده معتبر نیست."
    "INVALID_MOBILE" -> "شماره موبایل مشتری معتبر نیست."
    "RECEIPT_OR_TEMPLATE_NOT_FOUND" -> "رسید یا قالب پیامک یافت نشده است."
    "RECEIPT_NOT_FOUND" -> "اطلاعات رسید یافت نشد."
    "MOBILE_NOT_IN_TEST_ALLOWLIST" -> "شماره مشتری در فهرست آزمایشی نیست."
    "SMS_TEST_ALLOWLIST_EMPTY" -> "فهرست شماره‌های آزمایشی خالی است."
    "SMS_PROVIDER_UNAVAILABLE" -> "سرویس ارسال پیامک در دسترس نیست."
    "SEND_RESULT_UNKNOWN" -> "نتیجه ارسال پیامک نامشخص است؛ ارسال مجدد بدون بررسی انجام نشود."
    "INVALID_SMS_MESSAGE" -> "متن پیامک معتبر نیست."
    "TENANT_SMS_NOT_CONFIGURED" -> "تنظیمات پنل پیامک کامل نیست."
    "TENANT_SMS_DISABLED" -> "پنل پیامک غیرفعال است."
    // Null and unrecognized codes both get this same fallback message.
    null -> "نتیجه موفق ارسال تأیید نشده است."
    else -> "نتیجه موفق ارسال تأیید نشده است."
}
