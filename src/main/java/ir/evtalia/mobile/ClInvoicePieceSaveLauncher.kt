/*
 * Saves edits to one invoice piece in a coroutine when it is called as a no-argument function. It
 * sends the piece's rowVer with the edited color, target color and notes to a path built from the
 * invoice id and piece id. The reply becomes the new detail. busy stays true for the whole call,
 * error is cleared first and set to the exception message on failure.
 */
package ir.evtalia.mobile

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class ClInvoicePieceSaveLauncher(
    private val scope: CoroutineScope,
    private val api: ClApi,
    private val inv: JSONObject,
    private val p: JSONObject,
    private val onMessage: (String) -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val editColor: MutableState<String>,
    private val editTarget: MutableState<String>,
    private val editNotes: MutableState<String>,
    private val detail: MutableState<JSONObject?>,
    private val editing: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            busy.value = true
            error.value = null
            try {
                // Saves the edited piece and refreshes the invoice detail with the server's reply
                detail.value = api.save(
                    "invoices/" + inv.optLong("id") + "/pieces/" + str(p, "id"),
                    JSONObject()
                        .put("rowVer", str(p, "rowVer"))
                        .put("colorName", editColor.value)
                        .put("targetColorName", editTarget.value)
                        .put("notes", editNotes.value),
                    true,
                )
                // The editor is closed only after a successful save, so a failed call leaves the
                // edit fields open with their values.
                editing.value = null
                onMessage("\u0645\u0634\u062e\u0635\u0627\u062a \u0644\u0628\u0627\u0633 \u0630\u062e\u06cc\u0631\u0647 \u0634\u062f.")
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine actually stops instead of showing as
                // an error; finally still resets busy.
                throw e
            } catch (e: Exception) {
                error.value = e.message
            } finally {
                busy.value = false
            }
        }
    }
}
