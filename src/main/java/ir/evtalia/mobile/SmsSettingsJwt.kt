/*
 * Suspend helper that returns the session store's token, possibly null.
 */
package ir.evtalia.mobile

import ir.evtalia.mobile.auth.AuthSessionStore

internal suspend fun smsSettingsJwt(sessionStore: AuthSessionStore): String? = sessionStore.token
