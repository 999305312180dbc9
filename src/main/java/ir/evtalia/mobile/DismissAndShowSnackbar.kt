/*
 * Cuts short any snackbar already on screen so the new message appears at once; the call suspends
 * until that message closes.
 */
package ir.evtalia.mobile

import androidx.compose.material3.SnackbarHostState

/** Dismisses the snackbar currently on screen, if any, and shows [message]. */
internal suspend fun dismissAndShowSnackbar(
    snackbar: SnackbarHostState,
    message: String,
) {
    snackbar.currentSnackbarData?.dismiss()
    snackbar.showSnackbar(message)
}
