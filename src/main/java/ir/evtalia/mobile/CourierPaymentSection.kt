/*
 * Renders the courier's payment-entry panel, where a method button picks the payment type and the
 * amount, tracking-number and submit controls appear only after that. All state lives in
 * caller-owned MutableState holders, which this composable reads and writes directly. Submitting
 * passes every holder, the remaining balance and the payment list to addPayment, and cancelling
 * hides the panel before calling resetPaymentEntry. Every control is disabled while isSubmitting
 * is true.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

@Composable
internal fun ColumnScope.CourierPaymentSection(
    amountInput: MutableState<String>,
    paymentMethod: MutableState<String?>,
    trackingNumber: MutableState<String>,
    showPaymentEntry: MutableState<Boolean>,
    payments: SnapshotStateList<DeliveryPaymentDraft>,
    isSubmitting: Boolean,
    remaining: BigDecimal,
    errorMessage: MutableState<String?>
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The English keys are the values stored in paymentMethod, and the escaped strings are
            // only the button labels.
            listOf(
                "Cash" to "\u0646\u0642\u062f\u06cc",
                "CardTransfer" to "\u06a9\u0627\u0631\u062a\u200c\u0628\u0647\u200c\u06a9\u0627\u0631\u062a",
                "PosManual" to "\u06a9\u0627\u0631\u062a\u062e\u0648\u0627\u0646"
            ).forEach { (method, label) ->
                val selected = paymentMethod.value == method
                // Picking a method pre-fills the amount with the whole remaining balance and
                // clears the tracking number and error. toPlainString keeps an exponent out of the
                // text, so a balance of 1E+5 is written as "100000".
                OutlinedButton(
                    onClick = {
                        paymentMethod.value = method
                        amountInput.value = remaining.toPlainString()
                        trackingNumber.value = ""
                        errorMessage.value = null
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !isSubmitting,
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = if (selected) CompletionNavy else Color.White
                    ),
                    border = BorderStroke(1.dp, if (selected) CompletionNavy else Color.LightGray),
                    contentPadding = PaddingValues(horizontal = 3.dp, vertical = 8.dp)
                ) {
                    Text(label, color = if (selected) Color.White else CompletionNavy)
                }
            }
        }
        // The amount, tracking-number and submit controls are shown only after a method is chosen,
        // so a null paymentMethod leaves only the method row and the cancel button.
        paymentMethod.value?.let { activeMethod ->
            val amountValue = amountInput.value.toBigDecimalOrNull()
            // The field shows a formatted copy of amountInput, while amountInput itself holds only
            // raw digits.
            OutlinedTextField(
                value = amountValue?.let(::formatDeliveryAmount).orEmpty(),
                onValueChange = { value ->
                    val digits = value.filter { it in '0'..'9' }
                    // Input longer than 16 digits is ignored
                    if (digits.length <= 16) {
                        // Non-digits such as separators added by the formatter are dropped, and
                        // leading zeros are trimmed. For example, "0012a5" becomes "125", and
                        // "000" becomes an empty string, which parses to null and shows an empty
                        // field. A 17-digit entry leaves the amount unchanged, but the error is
                        // still cleared.
                        amountInput.value = digits.trimStart('0')
                    }
                    errorMessage.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSubmitting,
                label = { Text("مبلغ") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
            // A tracking-number field appears for every method except "Cash". Text longer than 100
            // characters is rejected.
            if (activeMethod != "Cash") {
                OutlinedTextField(
                    value = trackingNumber.value,
                    onValueChange = {
                        if (it.length <= 100) trackingNumber.value = it
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSubmitting,
                    label = { Text("شماره پیگیری") },
                    singleLine = true
                )
            }
            // Validation and list changes are left to addPayment, which receives the remaining
            // balance and every state holder.
            Button(
                onClick = {
                    addPayment(
                        remaining,
                        payments,
                        errorMessage,
                        paymentMethod,
                        amountInput,
                        trackingNumber,
                        showPaymentEntry
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSubmitting,
                colors = ButtonDefaults.buttonColors(containerColor = CompletionOrange)
            ) { Text("ثبت پرداخت") }
        }
        // Cancelling hides the entry panel before resetPaymentEntry is called with the method,
        // amount, tracking-number and error holders.
        TextButton(
            onClick = {
                showPaymentEntry.value = false
                resetPaymentEntry(paymentMethod, amountInput, trackingNumber, errorMessage)
            },
            modifier = Modifier.align(Alignment.CenterHorizontally),
            enabled = !isSubmitting
        ) { Text("انصراف") }
    }
}
