/*
 * Runs a mobile-number login against the MANAGER_AUTH service. requestLogin gets a temporary
 * token. verifyOtp trades that token and a five-digit code for a JWT, or reports that registration
 * is still needed. completeRegister then finishes signup. getMe and logout use the JWT. Every call
 * passes through request, which turns client errors and responses without a true "ok" into
 * IllegalStateException. initialize must run first, because the shared client stays null until it
 * is set.
 */
package ir.evtalia.mobile.auth

import android.content.Context
import android.util.Log
import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig
import java.util.concurrent.CancellationException
import org.json.JSONObject

object AuthApi {
    /**
     * Volatile so that a client set by initialize on one thread is seen by calls on other threads;
     * calling initialize again replaces the client.
     */
    @Volatile
    private var client: EvtaliaApiClient? = null

    fun initialize(context: Context) {
        // Using applicationContext keeps the client from holding a short-lived Context such as an
        // Activity.
        client = EvtaliaApiClient(context.applicationContext)
    }

    private fun apiClient(): EvtaliaApiClient {
        // Throws IllegalStateException when initialize has not been called yet.
        return client ?: error(
            "AuthApi راه‌اندازی نشده است. هنگام شروع برنامه AuthApi.initialize(applicationContext) را فراخوانی کنید."
        )
    }

    private const val LOGIN = "auth/login"
    private const val CHECK_OTP = "auth/login/otp"
    private const val COMPLETE_REGISTER = "auth/login/complete-register"
    private const val ME = "auth/me"
    private const val LOGOUT = "auth/logout"

    data class OtpResult(
        val token: String?,
        val needsRegistration: Boolean
    )

    data class AuthResponse(
        val ok: Boolean,
        val message: String,
        val data: JSONObject?
    )

    suspend fun requestLogin(mobile: String): String {
        /**
         * Accepts exactly eleven digits that start with 09, such as 09123456789; anything else
         * throws IllegalArgumentException before any network call.
         */
        require(mobile.matches(Regex("^09\\d{9}$"))) { "شماره موبایل معتبر نیست." }
        val response = post(LOGIN, mapOf("mobile" to mobile))
        return response.data?.optString("token")
            ?.takeIf { it.isNotBlank() }
            ?: error("توکن موقت از سرور دریافت نشد.")
    }

    suspend fun verifyOtp(
        mobile: String,
        otpCode: String,
        temporaryToken: String
    ): OtpResult {
        // Exactly five digits: 12345 passes, while 1234 or 12a45 is rejected before the request is
        // sent.
        require(otpCode.matches(Regex("^\\d{5}$"))) { "کد تأیید باید پنج‌رقمی باشد." }

        val response = post(
            CHECK_OTP,
            mapOf(
                "mobile" to mobile,
                "otp_code" to otpCode,
                "token" to temporaryToken
            )
        )

        val jwt = response.data?.optString("token")?.takeIf { it.isNotBlank() }
        // A non-blank token means the user already exists, so no registration step follows.
        if (jwt != null) return OtpResult(jwt, false)

        // Registration is reported only when there is no data object and the message contains the
        // fixed marker word; the caller then passes the same mobile, code and temporary token to
        // completeRegister.
        if (response.data == null && response.message.contains("تکمیل")) {
            return OtpResult(null, true)
        }

        error("پاسخ تأیید کد قابل شناسایی نیست.")
    }

    suspend fun completeRegister(
        mobile: String,
        otpCode: String,
        temporaryToken: String,
        name: String
    ): String {
        // The name is checked for blankness here and trimmed when sent.
        require(name.isNotBlank()) { "نام و نام خانوادگی را وارد کنید." }

        val response = post(
            COMPLETE_REGISTER,
            mapOf(
                "mobile" to mobile,
                "otp_code" to otpCode,
                "token" to temporaryToken,
                "name" to name.trim()
            )
        )

        return response.data?.optString("token")
            ?.takeIf { it.isNotBlank() }
            ?: error("ثبت‌نام انجام شد، اما توکن ورود دریافت نشد.")
    }

    suspend fun getMe(jwt: String): JSONObject {
        val response = request(ME, method = "GET", bearerToken = jwt)
        val keys = response.data?.keys()?.asSequence()?.toList()
        // Logs only the names of the user fields, not their values.
        Log.d("EvtaliaConnectAuth", "auth/me fields: $keys")
        return response.data ?: error("اطلاعات کاربر دریافت نشد.")
    }

    suspend fun logout(jwt: String) {
        // The response body is ignored, and a failed logout surfaces as the exception thrown by
        // request.
        post(LOGOUT, emptyMap(), jwt)
    }

    private suspend fun post(
        endpoint: String,
        fields: Map<String, String>,
        bearerToken: String? = null
    ): AuthResponse {
        return request(endpoint, method = "POST", fields = fields, bearerToken = bearerToken)
    }

    private suspend fun request(
        endpoint: String,
        method: String,
        fields: Map<String, String> = emptyMap(),
        bearerToken: String? = null
    ): AuthResponse {
        val json = try {
            when (method) {
                "GET" -> apiClient().get(
                    service = EvtaliaApiConfig.Service.MANAGER_AUTH,
                    endpoint = endpoint,
                    bearerToken = bearerToken
                )

                "POST" -> apiClient().postForm(
                    service = EvtaliaApiConfig.Service.MANAGER_AUTH,
                    endpoint = endpoint,
                    fields = fields,
                    bearerToken = bearerToken
                )

                else -> error("روش درخواست احراز هویت پشتیبانی نمی‌شود.")
            }
        } catch (cause: CancellationException) {
            // Rethrown unchanged so that coroutine cancellation is not turned into an ordinary
            // error.
            throw cause
        } catch (cause: EvtaliaApiClient.ApiException) {
            throw IllegalStateException(
                cause.responseMessage.ifBlank { "خطای سرور. HTTP ${cause.statusCode}" },
                cause
            )
        }

        // A missing "ok" counts as false, so request throws unless the server sends ok true; any
        // AuthResponse that is returned therefore has ok set to true.
        val ok = json.optBoolean("ok", false)
        val message = json.optString("message", "")

        if (!ok) {
            error(message.ifBlank { "درخواست احراز هویت پذیرفته نشد." })
        }

        return AuthResponse(
            ok = ok,
            message = message,
            data = json.optJSONObject("data")
        )
    }
}
