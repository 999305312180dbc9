/*
 * Draws one collected payment as a numbered row with its method title, formatted amount and a
 * remove button. Removing edits the shared payments list in place and then clears the entry form
 * state passed in, so both must belong to the same screen.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal

// One added payment: numbered title, amount and a button that removes it and clears the entry fields.
@Composable
internal fun CourierDeliveryCompletionScreenPaymentRow(
    index: Int,
    payment: DeliveryPaymentDraft,
    payments: SnapshotStateList<DeliveryPaymentDraft>,
    paymentMethodState: MutableState<String>,
    amountInputState: MutableState<String>,
    trackingNumberState: MutableState<String>,
    isSubmitting: Boolean,
    errorMessageState: MutableState<String?>,
    removeButtonContent: @Composable RowScope.() -> Unit,
) {
    // Full-width row: the title takes the spare width, so the amount and button sit at the end.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Position is one-based, so index 0 reads "1." and index 2 reads "3.".
        Text(
            text = "${index + 1}. ${paymentTitle(payment.paymentMethod)}",
            modifier = Modifier.weight(1f),
            color = CompletionNavy,
            fontSize = 12.sp,
        )
        // The stored amount is wrapped in a BigDecimal and handed to formatDeliveryAmount for
        // display.
        Text(
            text = formatDeliveryAmount(BigDecimal(payment.amount)),
            color = CompletionNavy,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        // index must be this row's current position in payments, because removing it shifts later
        // payments down. With three payments, removing index 1 makes the old third one index 1,
        // shown as "2.". The button is disabled while submitting.
        TextButton(
            onClick = {
                payments.removeAt(index)
                resetPaymentEntry(
                    paymentMethodState,
                    amountInputState,
                    trackingNumberState,
                    errorMessageState,
                )
            },
            enabled = !isSubmitting,
            content = removeButtonContent,
        )
    }
}
