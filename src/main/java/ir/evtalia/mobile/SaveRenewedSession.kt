/*
 * Writes a renewed personnel session into the given session store under the PERSONNEL account
 * type.
 */
package ir.evtalia.mobile

import ir.evtalia.mobile.auth.AuthSessionStore
import ir.evtalia.mobile.auth.PersonnelSessionApi

internal class SaveRenewedSession(private val sessionStore: AuthSessionStore, private val updated: PersonnelSessionApi.RenewedSession) {
    fun run() {
        // The stored expiry is the refresh token's expiry time, not the access token's.
        sessionStore.saveSession(
            accountType = AuthSessionStore.AccountType.PERSONNEL,
            accessToken = updated.accessToken,
            refreshToken = updated.refreshToken,
            expiresAtUtcIso = updated.refreshExpiresAtUtc
        )
    }
}
