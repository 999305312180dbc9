/*
 * Renders the body of one SMS event card from caller-owned state. A checkbox writes
 * `enabled[key]`, and the title or button toggles the shared `open` value between this key and an
 * empty string, so at most one card's editor is shown at a time. When this card is open, it shows
 * an editor, buttons built from the `variables` array in `json`, a preview with length and SMS
 * part estimates, and a reset to the `default` template in `json`. Every input except the
 * open/close toggle is disabled while `busy` is true.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONArray
import org.json.JSONObject

// Content of the outlined card for one SMS event in ClSmsScreen.
@Composable
internal fun ColumnScope.ClSmsCardContent(
    key: String,
    value: TextFieldValue,
    json: JSONObject,
    preview: String,
    enabled: SnapshotStateMap<String, Boolean>,
    busy: MutableState<Boolean>,
    open: MutableState<String>,
    texts: SnapshotStateMap<String, TextFieldValue>
) {
    Column(
        modifier = Modifier
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A missing map entry compares unequal to true, so keys never set show as unchecked;
            // `remember(key)` keeps one lambda per key across recompositions.
            Checkbox(
                checked = enabled[key] == true,
                onCheckedChange = remember(key) { { checked: Boolean -> enabled[key] = checked } },
                enabled = !busy.value
            )
            // Falls back to the raw key when `clSmsLabels` has no entry for it.
            val label = clSmsLabels[key] ?: key
            // Clicking while this card is open writes an empty string and closes it; clicking
            // another card's title replaces the key, closing this one.
            Text(
                label,
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = remember(key) {
                        { open.value = if (open.value == key) "" else key }
                    }),
                color = ClNavy,
                fontWeight = FontWeight.Bold
            )
            TextButton(
                onClick = remember(key) {
                    { open.value = if (open.value == key) "" else key }
                }
            ) {
                Text(if (open.value == key) "بستن" else "ویرایش")
            }
        }

        if (open.value == key) {
            // The shown text comes from the `value` parameter, while edits go to `texts[key]`, so
            // the caller must pass `texts[key]` back as `value` for typing to appear.
            OutlinedTextField(
                value = value,
                onValueChange = remember(key) { { newValue: TextFieldValue -> texts[key] = newValue } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
                readOnly = false,
                label = { Text("متن پیام") },
                singleLine = false,
                maxLines = 8,
                minLines = 4
            )
            Text(
                "\u0628\u0631\u0627\u06cc \u062f\u0631\u062c \u0645\u062a\u063a\u06cc\u0631 \u062f\u0631 \u0645\u062d\u0644 \u0645\u06a9\u0627\u0646\u200c\u0646\u0645\u0627 \u0644\u0645\u0633 \u06a9\u0646\u06cc\u062f",
                color = ClNavy,
                fontSize = 12.sp
            )

            // A missing `variables` array yields an empty array, so no insert buttons are drawn.
            val vars = json.optJSONArray("variables") ?: JSONArray()
            (0 until vars.length()).map { vars.optString(it) }.chunked(2).forEach { chunk ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    chunk.forEach { v ->
                        OutlinedButton(
                            onClick = remember(key, value, v) {
                                {
                                    // Insert the variable at the current cursor / selection.
                                    val start = value.selection.min
                                    val end = value.selection.max
                                    // `min`/`max` cover reversed selections, and a selection is
                                    // replaced. Example: text "Hi X" with "X" selected (3..4) and
                                    // v = "{n}" gives "Hi {n}", and the cursor lands at 3 + 3 = 6.
                                    val newText = value.text.substring(0, start) + v + value.text.substring(end)
                                    texts[key] = TextFieldValue(newText, TextRange(start + v.length))
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = !busy.value,
                            contentPadding = PaddingValues(3.dp)
                        ) {
                            Text(v, fontSize = 11.sp)
                        }
                    }
                    // With an odd count, the last row has one button; the spacer keeps that button
                    // at half width.
                    if (chunk.size == 1) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }

            Text(
                "\u067e\u06cc\u0634\u200c\u0646\u0645\u0627\u06cc\u0634 (\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0646\u0645\u0648\u0646\u0647)",
                color = ClNavy,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFF0F4FA)
            ) {
                // `preview` is supplied by the caller; it is not derived from `value` here.
                Text(preview, modifier = Modifier.padding(8.dp))
            }
            // Approximate SMS part count: 70 characters for one part, 67 per part otherwise.
            val parts = if (preview.isEmpty()) 0 else if (preview.length <= 70) 1 else (preview.length + 66) / 67
            Text(
                "\u06a9\u0627\u0631\u0627\u06a9\u062a\u0631: " + preview.length +
                    " | \u0628\u062e\u0634 \u062a\u0642\u0631\u06cc\u0628\u06cc \u067e\u06cc\u0627\u0645\u06a9: " + parts,
                fontSize = 11.sp
            )
            // Restores `json`'s `default` with the cursor at the end; `optString` yields an empty
            // string when the field is missing, which clears the editor.
            TextButton(
                onClick = {
                    val template = json.optString("default")
                    texts[key] = TextFieldValue(template, TextRange(template.length))
                },
                enabled = !busy.value
            ) {
                Text("بازگردانی پیش‌فرض")
            }
        }
    }
}
