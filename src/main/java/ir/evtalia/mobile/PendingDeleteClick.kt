/*
 * Click handler that marks the service as awaiting deletion by storing it in shared state.
 */
package ir.evtalia.mobile

import androidx.compose.runtime.MutableState

internal class PendingDeleteClick(
    private val service: LaundryService,
    private val pendingDelete: MutableState<LaundryService?>
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = service
    }
}
