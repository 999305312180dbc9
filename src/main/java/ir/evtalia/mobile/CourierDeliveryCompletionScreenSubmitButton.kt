/*
 * Builds a delivery completion draft from the mission, the completion id and the collected
 * payments, and hands it to onSubmit after closing the confirmation.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

// Confirms the delivery: hides the confirmation and submits the collected payments.
@Composable
internal fun CourierDeliveryCompletionScreenSubmitButton(
    isSubmitting: Boolean,
    onSubmit: (DeliveryCompletionDraft) -> Unit,
    missionId: Long,
    completionId: String,
    payments: SnapshotStateList<DeliveryPaymentDraft>,
    showConfirmDelivery: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit,
) {
    val colors =
        ButtonDefaults.buttonColors(
            containerColor = CompletionNavy,
        )
    // The click is ignored while submitting, matching enabled, so a second press cannot submit
    // twice.
    Button(
        onClick = {
            if (!isSubmitting) {
                // The confirmation is hidden before onSubmit runs, whatever onSubmit then does.
                showConfirmDelivery.value = false
                // toList copies the payments, so later edits to the shared list leave the
                // submitted draft unchanged.
                onSubmit(
                    DeliveryCompletionDraft(
                        missionId,
                        completionId,
                        "",
                        payments.toList(),
                    ),
                )
            }
        },
        enabled = !isSubmitting,
        colors = colors,
        content = content,
    )
}
