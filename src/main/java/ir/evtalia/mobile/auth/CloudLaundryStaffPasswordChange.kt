/*
 * Runs the last step of an OTP password change, then signs in with the new password. The OTP,
 * challenge id, new password and device proof go to the "finish" request. On a PASSWORD_CHANGED
 * reply, the screen states pass to cloudLaundryStaffAuthScreenReset and a "start" login follows.
 * Only a SESSION_READY login fills sessionDevice and sessionToken.
 */
package ir.evtalia.mobile.auth

import androidx.compose.runtime.MutableState
import ir.evtalia.mobile.EvtaliaNotificationMessage
import ir.evtalia.mobile.network.EvtaliaApiClient
import org.json.JSONObject

/** Completes the OTP password change, then signs in again with the new password. */
internal suspend fun cloudLaundryStaffFinishPasswordChange(
  company: MutableState<String>, mobile: MutableState<String>, newPassword: MutableState<String>,
  challenge: MutableState<String>, otp: MutableState<String>, client: EvtaliaApiClient,
  confirm: MutableState<String>, deadline: MutableState<Long>, remaining: MutableState<Long>,
  error: MutableState<String>, password: MutableState<String>, verified: MutableState<Boolean>,
  sessionToken: MutableState<String>, sessionDevice: MutableState<String>,
  notice: MutableState<EvtaliaNotificationMessage?>
) {
  // The proof is computed once and sent with both requests, so the change and the login name the
  // same device key.
  val proof = CloudLaundryStaffDevice.proof(company.value, mobile.value)
  // The new password is copied before the reset call, which receives newPassword, so the login
  // never reads that state after the reset.
  val nextPassword = newPassword.value
  val data = client.cloudLaundryStaffAuthScreenRequest(company, "finish",
    JSONObject().put("challengeId", challenge.value)
      .put("otp", otp.value)
      .put("newPassword", nextPassword).put("deviceKey", proof))
  // Any other status sets an error and returns before the reset, so every other state keeps its
  // value.
  if (data.optString("status") != "PASSWORD_CHANGED") {
    error.value = "پاسخ تغییر رمز معتبر نیست."
    return
  }
  cloudLaundryStaffAuthScreenReset(challenge, otp, newPassword, confirm, deadline, remaining, error, password, verified, sessionToken, sessionDevice)
  notice.value = EvtaliaNotificationMessage("رمز شخصی ثبت شد. در حال ورود...")
  val login = client.cloudLaundryStaffAuthScreenRequest(company, "start",
    JSONObject().put("mobile", mobile.value)
      .put("password", nextPassword).put("deviceKey", proof))
  // If the login is not ready, the password change still stands and the session stays unset, and a
  // notice asks the user to sign in by hand.
  if (login.optString("status") == "SESSION_READY") {
    sessionDevice.value = proof
    sessionToken.value = login.getString("sessionToken")
  } else notice.value = EvtaliaNotificationMessage("رمز ثبت شد. با رمز جدید وارد شوید.")
}
