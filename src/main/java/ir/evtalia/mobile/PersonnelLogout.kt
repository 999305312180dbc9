/*
 * Asks the personnel session API to revoke one refresh token, and ignores any exception that call
 * throws.
 */
package ir.evtalia.mobile

import ir.evtalia.mobile.auth.PersonnelSessionApi

// Best-effort revocation of the personnel refresh token; failures are ignored.
internal class PersonnelLogout(private val refreshToRevoke: String) {
    suspend fun run() {
        try {
            PersonnelSessionApi.logout(refreshToRevoke)
        } catch (_: Exception) {
        }
    }
}
