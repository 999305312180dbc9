/*
 * Wraps a single call that clears the given session store.
 */
package ir.evtalia.mobile

import ir.evtalia.mobile.auth.AuthSessionStore

private class ClearSessionStore(private val sessionStore: AuthSessionStore) {
    fun run() = sessionStore.clear()
}
