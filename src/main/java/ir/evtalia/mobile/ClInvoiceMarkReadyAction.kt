/*
 * Sets the shared status action to code 1, paired with a list holding only this piece.
 */
package ir.evtalia.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ClInvoiceMarkReadyAction(private val piece: JSONObject, private val statusAction: MutableState<Pair<Int, List<JSONObject>>?>) : () -> Unit {
    override fun invoke() { statusAction.value = 1 to listOf(piece) }
}
