/*
 * Sends the mobile number, password and a device proof to the start request and maps the returned
 * status onto state the caller owns. A ready session stores the device key and session token. A
 * verified password sets the verified flag. An OTP demand records a challenge id and its
 * countdown. Any other status sets only error. Each of these three paths clears the password.
 */
package ir.evtalia.mobile.auth

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import ir.evtalia.mobile.EvtaliaNotificationMessage
import ir.evtalia.mobile.network.EvtaliaApiClient
import java.util.UUID
import org.json.JSONObject

internal suspend fun startStaffSession(
    company: MutableState<String>,
    mobile: MutableState<String>,
    password: MutableState<String>,
    client: EvtaliaApiClient,
    challenge: MutableState<String>,
    remaining: MutableState<Long>,
    deadline: MutableState<Long>,
    notice: MutableState<EvtaliaNotificationMessage?>,
    sessionDevice: MutableState<String>,
    sessionToken: MutableState<String>,
    verified: MutableState<Boolean>,
    error: MutableState<String?>
) {
    val companyCode = company.value
    val mobileNumber = mobile.value
    // The proof is built from the values read at entry. The SESSION_READY branch stores this same
    // key in sessionDevice, so the token stays paired with it.
    val deviceKey = CloudLaundryStaffDevice.proof(companyCode, mobileNumber)
    val body = JSONObject()
        .put("mobile", mobileNumber)
        .put("password", password.value)
        .put("deviceKey", deviceKey)
    val payload = request(client, company, "start", body)
    when (payload.optString("status")) {
        "SESSION_READY" -> {
            sessionDevice.value = deviceKey
            sessionToken.value = payload.getString("sessionToken")
            password.value = ""
        }
        "PASSWORD_VERIFIED" -> {
            password.value = ""
            verified.value = true
            notice.value = EvtaliaNotificationMessage("رمز شخصی معتبر است.")
        }
        "OTP_REQUIRED" -> {
            // UUID.fromString throws on a malformed id, so the function stops before any OTP state
            // is written. toString gives the lowercase canonical form.
            val challengeId = UUID.fromString(payload.getString("challengeId")).toString()
            // Server-provided lifetime is clamped to 1..300 seconds.
            val seconds = payload.getInt("expiresInSeconds").coerceIn(1, 300)
            password.value = ""
            challenge.value = challengeId
            remaining.value = seconds.toLong()
            // elapsedRealtime is a monotonic clock, so changes to the wall clock do not move the
            // deadline. For example, 120 seconds gives remaining 120 and a deadline 120000 ms from
            // now, while 900 is clamped to 300.
            deadline.value = SystemClock.elapsedRealtime() + seconds * 1000L
            notice.value = EvtaliaNotificationMessage("کد تأیید پیامکی ارسال شد.")
        }
        else -> error.value = "پاسخ احراز هویت شناخته نشد."
    }
}
