/*
 * Shows the given message in a Compose snackbar, suspending until the snackbar is dismissed.
 */
package ir.evtalia.mobile

import androidx.compose.material3.SnackbarHostState

suspend fun showSnackbarMessage(
    snackbar: SnackbarHostState,
    message: String
) {
    snackbar.showSnackbar(
        message = message
    )
}
