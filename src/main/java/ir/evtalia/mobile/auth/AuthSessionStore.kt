/*
 * Keeps the signed-in session in SharedPreferences: a manager token, or a personnel session with
 * its refresh token and expiry. token, getToken(), getJwt() and jwt() all read the manager token.
 */
package ir.evtalia.mobile.auth

import android.content.Context
import ir.evtalia.mobile.SaveRenewedSession
import java.time.Instant

/**
 * Each read goes back to SharedPreferences, so separate instances built from the same app see the
 * same stored session.
 */
class AuthSessionStore(context: Context) {
    enum class AccountType { MANAGER, PERSONNEL }

    /**
     * Expiry is checked against the current instant, and an expiry equal to now already counts as
     * expired.
     */
    data class Session(
        val accountType: AccountType,
        val accessToken: String,
        val refreshToken: String?,
        val expiresAtUtcIso: String?,
    ) {
        /** A session with no expiry never expires; one whose expiry can't be read has. */
        fun isExpired(): Boolean = expiresAtUtcIso?.let { runCatching { !Instant.parse(it).isAfter(Instant.now()) }.getOrDefault(true) } ?: false
    }

    private val prefs = context.applicationContext.getSharedPreferences("evtalia_session", Context.MODE_PRIVATE)

    /**
     * Null while a personnel session is stored, just as personnelJwt is null while a manager
     * session is stored.
     */
    val token: String?
        get() = getSession()?.takeIf { it.accountType == AccountType.MANAGER }?.accessToken

    val personnelJwt: String?
        get() = getSession()?.takeIf { it.accountType == AccountType.PERSONNEL }?.accessToken

    /**
     * The JVM name differs because the getter of the token property already compiles to
     * getToken().
     */
    @JvmName("readToken")
    fun getToken(): String? = token
    fun getJwt(): String? = token
    fun jwt(): String? = token

    fun saveToken(token: String) = saveSession(AccountType.MANAGER, token, null, null)

    fun saveSession(accountType: AccountType, accessToken: String, refreshToken: String?, expiresAtUtcIso: String?) {
        // Putting a null value removes that key, so saveToken also drops an earlier personnel
        // refresh token and expiry; commit finishes the write before returning.
        prefs.edit().putString(KEY_TYPE, accountType.name).putString(KEY_ACCESS, accessToken)
            .putString(KEY_REFRESH, refreshToken).putString(KEY_EXPIRES, expiresAtUtcIso).commit()
    }

    fun saveRenewedSession(updated: PersonnelSessionApi.RenewedSession) = SaveRenewedSession(this, updated).run()

    fun getSession(): Session? {
        val access = prefs.getString(KEY_ACCESS, null)?.takeIf { it.isNotBlank() } ?: return null
        // A stored token whose account type is missing or not a known enum name yields no session.
        val type = runCatching { AccountType.valueOf(prefs.getString(KEY_TYPE, null).orEmpty()) }.getOrNull() ?: return null
        return Session(type, access, prefs.getString(KEY_REFRESH, null), prefs.getString(KEY_EXPIRES, null))
    }

    fun current(): Session? = getSession()

    fun clear() {
        // Removes every key in the evtalia_session preferences file.
        prefs.edit().clear().commit()
    }

    private companion object {
        const val KEY_TYPE = "account_type"
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_EXPIRES = "expires_at"
    }
}
