/*
 * Wraps clInvoiceDraftAddService as a no-argument callback that binds one service object s to the
 * shared lines and error states.
 */
package ir.evtalia.mobile

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class ClInvoiceDraftAddServiceAction(
    private val s: JSONObject,
    private val lines: MutableState<List<ClDraftLine>>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        clInvoiceDraftAddService(lines, error, s)
    }
}
