/*
 * Shows one fixed Persian message, first dismissing any snackbar on screen so the message is not
 * queued.
 */
package ir.evtalia.mobile

import androidx.compose.material3.SnackbarHostState

internal suspend fun dismissAndShowSavedSnackbar(snackbar: SnackbarHostState) {
    snackbar.currentSnackbarData?.dismiss()
    snackbar.showSnackbar("اطلاعات با موفقیت ذخیره شد.")
}
