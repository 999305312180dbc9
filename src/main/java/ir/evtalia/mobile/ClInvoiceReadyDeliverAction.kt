/*
 * Sets the shared status action to code 2, paired with a list holding only this piece.
 */
package ir.evtalia.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ClInvoiceReadyDeliverAction(private val piece: JSONObject, private val statusAction: MutableState<Pair<Int, List<JSONObject>>?>) : () -> Unit {
    override fun invoke() { statusAction.value = 2 to listOf(piece) }
}
