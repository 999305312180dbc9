/*
 * Restores the signed-in state at startup by reading the stored session on the IO dispatcher, then
 * setting signedIn and personnelJwt according to the account type. Manager sessions are accepted
 * with no personnel token. Personnel sessions are refreshed when a refresh token is stored;
 * otherwise they are kept only while the stored access token is unexpired. The finally block sets
 * sessionReady on every exit path, including the early return and propagated exceptions, so
 * observers can wait on it.
 */
package ir.evtalia.mobile

import android.util.Log
import androidx.compose.runtime.MutableState
import ir.evtalia.mobile.auth.AuthSessionStore
import ir.evtalia.mobile.auth.PersonnelSessionApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** بازیابی وضعیت ورود و refresh اولیهٔ توکن؛ خواندن و نوشتن نشست روی Dispatchers.IO انجام می‌شود. */
internal class SessionStartupCheck(
    private val sessionStore: AuthSessionStore,
    private val signedIn: MutableState<Boolean>,
    private val personnelJwt: MutableState<String?>,
    private val sessionReady: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            Log.d("EVTALIA_START", "STEP 1 - Reading session")
            val session = withContext(Dispatchers.IO) { sessionStore.current() }
            Log.d("EVTALIA_START", "STEP 2 - Session loaded")
            Log.d("EVTALIA_START", "STEP 2A - Session exists: ${session != null}")
            Log.d("EVTALIA_START", "STEP 2B - Account type: ${session?.accountType}")
            // With no stored session, signedIn becomes false and personnelJwt is left unchanged.
            if (session == null) {
                signedIn.value = false
                return
            }
            when (session.accountType) {
                AuthSessionStore.AccountType.MANAGER -> {
                    personnelJwt.value = null
                    signedIn.value = true
                }
                AuthSessionStore.AccountType.PERSONNEL -> {
                    try {
                        val refreshToken = session.refreshToken
                        // A non-blank refresh token takes precedence over the stored access token,
                        // even when that access token is still valid.
                        if (!refreshToken.isNullOrBlank()) {
                            Log.d("EVTALIA_START", "STEP 3 - Refresh started")
                            val tokens = PersonnelSessionApi.refresh(refreshToken)
                            Log.d("EVTALIA_START", "STEP 4 - Refresh completed")
                            // Renewed tokens are persisted before the in-memory state changes, so
                            // a failed save is handled by the generic catch below.
                            withContext(Dispatchers.IO) {
                                sessionStore.saveRenewedSession(tokens)
                            }
                            personnelJwt.value = tokens.accessToken
                            signedIn.value = true
                        } else if (!session.isExpired()) {
                            personnelJwt.value = session.accessToken
                            signedIn.value = true
                        } else {
                            personnelJwt.value = null
                            signedIn.value = false
                        }
                    } catch (e: CancellationException) {
                        // Structured cancellation must not be converted into a session failure.
                        throw e
                    } catch (e: PersonnelSessionApi.SessionRejectedException) {
                        // Only an explicit rejection clears the stored session, which forces a new
                        // sign-in.
                        withContext(Dispatchers.IO) { sessionStore.clear() }
                        personnelJwt.value = null
                        signedIn.value = false
                    } catch (e: Exception) {
                        // Network/server instability: rely on a still-valid access token if present;
                        // never wipe the session on a transient error.
                        personnelJwt.value = when {
                            !session.isExpired() -> session.accessToken
                            else -> null
                        }
                        // Example: the refresh fails with a network error while the old access
                        // token is unexpired, so that token is used and signedIn stays true.
                        signedIn.value = personnelJwt.value != null
                    }
                }
            }
        } finally {
            sessionReady.value = true
        }
    }
}
