/*
 * Click handler that writes its receipt into the shared selected-receipt state.
 */
package ir.evtalia.mobile

import androidx.compose.runtime.MutableState

internal class SelectReceiptAction(
    private val receipt: CourierReceipt,
    private val selectedReceipt: MutableState<CourierReceipt?>
) : () -> Unit {
    override fun invoke() {
        selectedReceipt.value = receipt
    }
}
