/*
 * Closes the delivery confirmation without submitting, leaving payments and entry fields as they
 * are.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Dismisses the delivery confirmation.
@Composable
internal fun CourierDeliveryCompletionScreenCancelButton(
    isSubmitting: Boolean,
    showConfirmDelivery: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit,
) {
    // Disabled during a submission, so the confirmation cannot be closed while one runs.
    TextButton(
        onClick = { showConfirmDelivery.value = false },
        enabled = !isSubmitting,
        content = content,
    )
}
