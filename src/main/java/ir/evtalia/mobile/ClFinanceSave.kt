/*
 * Saves a finance definition through either the staff call or the regular save endpoint, then
 * replaces the shown data and leaves edit mode.
 */
package ir.evtalia.mobile

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun clFinanceSave(staff: Boolean, api: ClApi, body: JSONObject?, onMessage: (String) -> Unit, data: MutableState<JSONObject?>, editing: MutableState<Boolean>, original: MutableState<JSONObject?>, error: MutableState<String>, saving: MutableState<Boolean>) {
    try {
        // On the non-staff path, body must be non-null; otherwise !! throws and the message is
        // shown as the error.
        val saved = if (staff) api.staffCall("finance-save", JSONObject().put("financeDefinition", body)) else api.save(
            "finance/definitions", body!!, false
        )
        data.value = saved as JSONObject?
        clFinanceCancel(editing, original, error)
        onMessage("تعریف مالی ذخیره شد.")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: "ثبت ناموفق بود"
    } finally {
        saving.value = false
    }
}
