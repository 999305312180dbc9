/*
 * Returns whatever the given session store's getSession call returns.
 */
package ir.evtalia.mobile

import ir.evtalia.mobile.auth.AuthSessionStore

private class LoadSession(private val sessionStore: AuthSessionStore) {
    fun run() = sessionStore.getSession()
}
