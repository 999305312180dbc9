package ir.evtalia.mobile

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.input.TextFieldValue
import org.json.JSONObject

// ریست یک قالب پیامک به متن پیش‌فرض آن.
fun resetToDefaultText(texts: SnapshotStateMap<String, TextFieldValue>, ev: String, r: JSONObject) { texts[ev] = TextFieldValue(str(r, "defaultText")) }
