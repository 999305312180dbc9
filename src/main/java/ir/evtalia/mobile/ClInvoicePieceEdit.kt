/*
 * Sets editing to piece p and loads its colorName, targetColorName and notes into the three edit
 * states through str, replacing whatever an earlier edit left there.
 */
package ir.evtalia.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Opens the piece editor, prefilled with the piece's current values. */
internal class ClInvoicePieceEdit(
    private val p: JSONObject,
    private val editing: MutableState<JSONObject?>,
    private val editColor: MutableState<String>,
    private val editTarget: MutableState<String>,
    private val editNotes: MutableState<String>,
) : () -> Unit {
    override fun invoke() { editing.value = p; editColor.value = str(p, "colorName"); editTarget.value = str(p, "targetColorName"); editNotes.value = str(p, "notes") }
}
