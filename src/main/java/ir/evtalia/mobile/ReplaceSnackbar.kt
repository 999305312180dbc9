/*
 * Replaces a visible snackbar at once instead of letting the new message wait behind it in the
 * host's queue.
 */
package ir.evtalia.mobile

import androidx.compose.material3.SnackbarHostState

/** Dismisses the snackbar currently on screen, if any, and shows [message]. */
internal suspend fun replaceSnackbar(
    snackbar: SnackbarHostState,
    message: String,
) {
    snackbar.currentSnackbarData?.dismiss()
    snackbar.showSnackbar(message)
}
