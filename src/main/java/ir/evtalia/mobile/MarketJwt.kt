/*
 * Reads the stored session token as the market JWT, which may be null.
 */
package ir.evtalia.mobile

import ir.evtalia.mobile.auth.AuthSessionStore

private suspend fun marketJwt(sessionStore: AuthSessionStore): String? =
    sessionStore.token
