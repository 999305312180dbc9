/*
 * Closes the piece editor by setting the shared editing state to null.
 */
package ir.evtalia.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ClInvoiceEditingClear(private val editing: MutableState<JSONObject?>) : () -> Unit {
    override fun invoke() { editing.value = null }
}
