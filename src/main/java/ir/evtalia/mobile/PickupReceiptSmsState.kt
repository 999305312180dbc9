/*
 * Holds a receipt's SMS status, error code and configuration warning, and derives a pending flag
 * and a Persian status message from them.
 */
package ir.evtalia.mobile

data class PickupReceiptSmsState(
    val status: Int?,
    val errorCode: String?,
    val configurationWarning: String?
) {
    val pending: Boolean get() = status == 0 || status == 1
    val text: String get() = when {
        status == 2 -> "پیامک به سرویس ارسال تحویل شد."
        status == 3 || status == 4 -> {
            // SEND_RESULT_UNKNOWN shows only its reason, without the generic not-sent prefix used
            // for other failure codes.
            if (errorCode == "SEND_RESULT_UNKNOWN") pickupSmsReason(errorCode)
            else "پیامک ارسال نشده یا موفقیت آن تأیید نشده است؛ ${pickupSmsReason(errorCode)}"
        }
        status == 0 || status == 1 -> configurationWarning?.let {
            "پیامک در صف است؛ ${pickupSmsReason(it)}"
        } ?: "پیامک در انتظار ارسال است."
        else -> "وضعیت ارسال پیامک مشخص نیست."
    }
}
