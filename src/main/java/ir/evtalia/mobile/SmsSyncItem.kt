/*
 * Shows a full-width button that fetches SMS history from the server on the caller's coroutine
 * scope and stores the returned items in history. busy and error are shared with the caller. The
 * button is disabled while busy is set, so further taps are ignored until the fetch ends.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// دکمه بارگذاری تاریخچه پیامک‌ها از سرور.
@Composable
fun LazyItemScope.SmsSyncItem(scope: CoroutineScope, api: ClApi, busy: MutableState<Boolean>, error: MutableState<String?>, history: MutableState<List<JSONObject>>) {
    OutlinedButton({ scope.launch {
        // The old error is cleared first, so a failed retry shows only the newest message.
        busy.value = true; error.value = null
        // Cancellation is rethrown so the scope can stop the job. Any other exception's message
        // goes to error, and history keeps its previous list.
        try { history.value = clObjects(api.get("sms-history").optJSONArray("items")) }
        catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message } finally { busy.value = false }
    } }, Modifier.fillMaxWidth(), enabled = !busy.value) { Text("تاریخچه پیامک‌ها") }
}
