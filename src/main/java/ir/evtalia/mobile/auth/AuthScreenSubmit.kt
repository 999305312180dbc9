/*
 * Runs one submit press of an auth screen by choosing a step from the passed Compose state,
 * calling the server, then moving the step counters forward, clearing used inputs and setting the
 * info or error text the UI shows. There are two flows: personnel login or activation (request
 * OTP, then complete), and manager OTP request, verify and optional registration. The function
 * keeps nothing between calls; each call reads the step values the previous call left. `loading`
 * stays true for the whole call.
 */
package ir.evtalia.mobile.auth

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

internal suspend fun authScreenSubmit(
    context: Context?,
    onPersonnelVerified: ((String, String, String) -> Unit)?,
    onVerified: (String) -> Unit,
    loading: MutableState<Boolean>,
    loginType: MutableState<String>,
    mobile: MutableState<String>,
    personnelPassword: MutableState<String>,
    personnelStep: MutableIntState,
    personnelActivationMode: MutableState<Boolean>,
    personnelOtp: MutableState<String>,
    info: MutableState<String>,
    personnelLoginSucceeded: MutableState<Boolean>,
    newPersonnelPassword: MutableState<String>,
    confirmPersonnelPassword: MutableState<String>,
    step: MutableIntState,
    temporaryToken: MutableState<String>,
    otp: MutableState<String>,
    fullName: MutableState<String>,
    error: MutableState<String>
) {
    // Set before the try so the finally block clears it on every exit, including the early
    // returns.
    loading.value = true
    try {
        if (loginType.value == "personnel") {
            val cleanMobile = mobile.value
            require(cleanMobile.length == 11 && cleanMobile.startsWith("09")) { "شماره موبایل معتبر نیست." }
            // A blank password passes only once `personnelStep` is nonzero.
            require(personnelPassword.value.isNotBlank() || personnelStep.intValue != 0) { "رمز عبور را وارد کنید." }
            // Ordinary login; in activation mode control skips to the step-driven block below.
            if (!personnelActivationMode.value) {
                val body = JSONObject().put("mobile", cleanMobile)
                    .put("password", personnelPassword.value)
                val response = postPersonnelRequest(context!!, "personnel-auth/login", body)
                val accessToken = response.optString("token")
                // The account is not activated yet: request an activation code and switch to activation mode.
                if (response.optBoolean("requiresActivation", false)) {
                    val activationBody = JSONObject().put("mobile", mobile.value)
                        .put("initialPassword", personnelPassword.value)
                    // The login token is not checked on this path, so the call returns without
                    // needing one. The next submit enters the activation block at step 1.
                    postPersonnelRequest(context!!, "personnel-activation/request-otp", activationBody)
                    personnelActivationMode.value = true
                    personnelOtp.value = ""
                    personnelStep.intValue = 1
                    info.value = "کد تأیید ارسال شد. لطفاً رمز شخصی خود را تعیین کنید."
                    return
                }
                // Checked only after the activation case has returned.
                check(accessToken.isNotBlank()) { "توکن ورود پرسنل دریافت نشد." }
                // Cleared before the refresh-token check, so if that check fails the field is
                // already empty and `personnelLoginSucceeded` is already true.
                personnelPassword.value = ""
                personnelLoginSucceeded.value = true
                val refreshToken = response.optString("refreshToken")
                check(refreshToken.isNotBlank()) { "توکن تمدید نشست دریافت نشد." }
                val refreshExpiresAtUtc = response.optString("refreshExpiresAtUtc")
                // `invoke` yields Unit, which is non-null, so the run block sets info only when no
                // callback was passed.
                onPersonnelVerified?.invoke(accessToken, refreshToken, refreshExpiresAtUtc) ?: run {
                    info.value = "ورود پرسنل موفق بود؛ اتصال صفحه مجموعه‌های پرسنل هنوز انجام نشده است."
                }
                return
            }
            // In activation mode, step 0 requests the code and any other step completes
            // activation.
            if (personnelStep.intValue == 0) {
                val body = JSONObject().put("mobile", cleanMobile)
                    .put("initialPassword", personnelPassword.value)
                postPersonnelRequest(context!!, "personnel-activation/request-otp", body)
                personnelOtp.value = ""
                personnelStep.intValue = 1
                info.value = "درخواست ارسال کد تأیید ثبت شد. پیامک را بررسی کنید."
                return
            }
            // These checks run in order, and the first failure's message becomes the error text.
            // For example, " abcde" fails the trim comparison even though its length 6 fits
            // 5..128.
            require(personnelOtp.value.length == 6) { "کد تأیید باید شش\u200cرقمی باشد." }
            require(
                newPersonnelPassword.value.length in 5..128 &&
                    newPersonnelPassword.value == newPersonnelPassword.value.trim()
            ) { "رمز جدید باید بین ۱۰ تا ۱۲۸ کاراکتر و بدون فاصله ابتدا یا انتها باشد." }
            require(newPersonnelPassword.value != personnelPassword.value) { "رمز جدید نباید با رمز اولیه یکسان باشد." }
            require(newPersonnelPassword.value == confirmPersonnelPassword.value) { "تکرار رمز جدید یکسان نیست." }
            val body = JSONObject().put("mobile", cleanMobile)
                .put("initialPassword", personnelPassword.value)
                .put("otpCode", personnelOtp.value)
                .put("newPassword", newPersonnelPassword.value)
            postPersonnelRequest(context!!, "personnel-activation/complete", body)
            personnelPassword.value = ""
            personnelOtp.value = ""
            newPersonnelPassword.value = ""
            confirmPersonnelPassword.value = ""
            // Clearing all four fields and setting step 2 ends the activation sequence.
            personnelStep.intValue = 2
            info.value = "فعال‌سازی با موفقیت انجام شد؛ اکنون وارد حساب شوید."
            return
        }
        when (step.intValue) {
            0 -> {
                Log.d("EvtaliaManagerAuth", "Requesting manager OTP")
                // Only the OTP request has a time limit. After 35000 ms, withTimeout throws
                // TimeoutCancellationException, and the first catch handles it.
                val nextTemporaryToken = withTimeout(35000L) {
                    AuthApi.requestLogin(mobile.value)
                }
                temporaryToken.value = nextTemporaryToken
                Log.d("EvtaliaManagerAuth", "Manager OTP request completed")
                otp.value = ""
                step.intValue = 1
                info.value = "کد تأیید ارسال شد."
            }
            1 -> {
                // Uses the temporary token stored by step 0 of an earlier call.
                val verified = AuthApi.verifyOtp(
                    mobile = mobile.value,
                    otpCode = otp.value,
                    temporaryToken = temporaryToken.value
                )
                if (verified.needsRegistration) {
                    step.intValue = 2
                    info.value = "لطفاً اطلاعات خود را تکمیل کنید."
                } else {
                    // A missing token becomes an Exception, so the general catch shows its
                    // message.
                    val token = verified.token ?: throw Exception("توکن ورود دریافت نشد.")
                    // If getMe throws, onVerified is not called and the error text is set instead.
                    AuthApi.getMe(token)
                    onVerified(token)
                }
            }
            2 -> {
                val token = AuthApi.completeRegister(
                    mobile = mobile.value,
                    otpCode = otp.value,
                    temporaryToken = temporaryToken.value,
                    name = fullName.value
                )
                AuthApi.getMe(token)
                onVerified(token)
            }
        }
    } catch (timeout: TimeoutCancellationException) {
        Log.w("EvtaliaManagerAuth", "Authentication request timeout")
        error.value = "زمان پاسخ‌گویی سرویس ورود به پایان رسید. اتصال اینترنت و دسترسی به service.example را بررسی کنید."
    } catch (throwable: CancellationException) {
        // Rethrown so that cancelling the calling coroutine propagates and does not show up as
        // error text.
        throw throwable
    } catch (throwable: Exception) {
        Log.e("EvtaliaManagerAuth", "Authentication request failed: ${throwable.javaClass.simpleName}")
        // Messages from require and check are shown as they stand. The fallback text is used only
        // when the exception has no message.
        error.value = throwable.message ?: "خطا در ارتباط با سرور"
    } finally {
        loading.value = false
    }
}
