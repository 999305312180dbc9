/*
 * Renews or ends a personnel session by sending a refresh token to the online API through one
 * shared client. `initialize` must run before `refresh` or `logout`; otherwise `post` fails its
 * `checkNotNull` with IllegalStateException. Both calls go through `post`, which sends
 * `{"refreshToken": token}`. It turns HTTP 401 into SessionRejectedException and any other
 * ApiException into IllegalStateException. It also rejects replies whose `success` is not true.
 * `refresh` then requires non-blank `token` and `refreshToken` fields.
 */
package ir.evtalia.mobile.auth

import android.content.Context
import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig
import org.json.JSONObject

object PersonnelSessionApi {
    /**
     * Volatile, so a client set under the lock in `initialize` is visible to `post` on other
     * threads, which read it without locking.
     */
    @Volatile
    private var client: EvtaliaApiClient? = null

    fun initialize(context: Context) {
        synchronized(this) {
            // Only the first call creates the client; later calls keep it, whatever context they
            // pass.
            if (client == null) {
                client = EvtaliaApiClient(context.applicationContext)
            }
        }
    }

    suspend fun refresh(token: String): RenewedSession {
        val response = post("personnel-auth/refresh", token)
        val access = response.optString("token")
        val refresh = response.optString("refreshToken")
        if (access.isBlank() || refresh.isBlank()) {
            throw IllegalStateException("پاسخ تمدید نشست ناقص است.")
        }
        // The expiry becomes null when it is missing, blank or the text "null", which `optString`
        // returns for a JSON null.
        return RenewedSession(
            accessToken = access,
            refreshToken = refresh,
            refreshExpiresAtUtc = response.optString("refreshExpiresAtUtc")
                .takeIf { value -> value.isNotBlank() && value != "null" },
        )
    }

    suspend fun logout(token: String) {
        post("personnel-auth/logout", token)
    }

    private suspend fun post(endpoint: String, token: String): JSONObject {
        require(token.isNotBlank()) { "توکن تمدید نشست معتبر نیست." }
        val activeClient = checkNotNull(client) {
            "PersonnelSessionApi هنوز مقداردهی نشده است."
        }
        val body = JSONObject().put("refreshToken", token)
        val response = try {
            activeClient.postJson(EvtaliaApiConfig.Service.ONLINE_API, endpoint, body)
        } catch (failure: EvtaliaApiClient.ApiException) {
            // A 401 gets its own exception, so callers can tell a refused token from other HTTP
            // failures.
            if (failure.statusCode == 401) {
                throw SessionRejectedException()
            }
            throw IllegalStateException("خطای سرور نشست: HTTP ${failure.statusCode}", failure)
        }
        // A reply without a `success` field counts as failure, because the default is false.
        if (!response.optBoolean("success", false)) {
            throw IllegalStateException("عملیات نشست موفق نبود.")
        }
        return response
    }

    data class RenewedSession(
        val accessToken: String,
        val refreshToken: String,
        val refreshExpiresAtUtc: String?,
    )

    class SessionRejectedException : Exception("نشست پرسنل منقضی یا لغو شده است.")
}
