/*
 * Sends the SMS panel's master switch, per-event enabled flags and template texts to the server.
 * The server's reply is then passed to applySmsSettings to update the same state. busy is raised
 * for the whole call and reset in finally. onMessage runs only after both the save and the apply
 * succeed.
 */
package ir.evtalia.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.input.TextFieldValue
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

// ذخیره تنظیمات پنل پیامک، اعمال پاسخ سرور و نمایش پیام موفقیت.
suspend fun saveSmsSettings(
    settings: JSONObject, api: ClApi, onMessage: (String) -> Unit,
    busy: MutableState<Boolean>, error: MutableState<String?>, enabled: SnapshotStateMap<String, Boolean>, texts: SnapshotStateMap<String, TextFieldValue>,
    master: MutableState<Boolean>, data: MutableState<JSONObject>
) {
    busy.value = true; error.value = null
    try {
        // One entry is built per template in settings, keyed by eventType. An event missing from
        // enabled is sent as disabled, and one missing from texts is sent with empty text.
        val arr = JSONArray(); clObjects(settings.optJSONArray("templates")).forEach { val ev = str(it, "eventType"); arr.put(JSONObject().put("eventType", ev).put("enabled", enabled[ev] == true).put("text", texts[ev]?.text ?: "")) }
        // rowVer from the loaded settings is sent back unchanged with the request body.
        val response = api.save("sms-settings", JSONObject().put("enabled", master.value).put("rowVer", str(settings, "rowVer")).put("templates", arr), true)
        // The state is rebuilt from the server's response, not from the values just sent.
        applySmsSettings(texts, enabled, data, master, response)
        onMessage("تنظیمات پیامک ذخیره شد.")
    } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message } finally { busy.value = false }
}
