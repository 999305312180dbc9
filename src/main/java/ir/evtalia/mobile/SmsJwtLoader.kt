/*
 * Suspend helper that returns the session store's token, possibly null.
 */
package ir.evtalia.mobile

import ir.evtalia.mobile.auth.AuthSessionStore

private suspend fun smsJwtLoader(sessionStore: AuthSessionStore): String? = sessionStore.token
