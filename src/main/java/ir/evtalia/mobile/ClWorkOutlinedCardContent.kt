/*
 * Renders one work line as a card section: a header with a garment icon, the service name and
 * quantity, the group name and a ready count, then a bulk ready button and a details toggle, and,
 * when expanded, one row per piece. All data and the shared MutableState holders come in through
 * the constructor. Clicks pass them on to readyAction and pieceAction, and the busy flag disables
 * every button while it is set. The details button only flips lineId; it does not read expanded.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Only the sizes of active and pending are read here. The count and the colors treat pending as
 * the not-yet-ready part of active. pieces feeds the expanded rows and the undo check on the bulk
 * button.
 */
internal class ClWorkOutlinedCardContent(
    private val expanded: Boolean,
    private val pieces: List<JSONObject>,
    private val line: JSONObject,
    private val active: List<JSONObject>,
    private val pending: List<JSONObject>,
    private val canReady: Boolean,
    private val canUndo: Boolean,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val openId: MutableState<Long>,
    private val api: ClApi,
    private val onMessage: (String) -> Unit,
    private val error: MutableState<String>,
    private val detail: MutableState<JSONObject?>,
    private val rows: MutableState<List<JSONObject>>,
    private val lineId: MutableState<String>
) {
    /**
     * Declared on ColumnScope, so a caller can only invoke it from inside a Column's content
     * lambda.
     */
    @Composable
    fun ColumnScope.Content() {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start, modifier = Modifier.padding(7.dp)) {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        ClGarmentIcon(str(line, "serviceName"), Modifier.size(36.dp))
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                            Text("${str(line, "serviceName")} × ${str(line, "quantity")}", fontWeight = FontWeight.Bold)
                            Text(str(line, "groupName"), color = ClNavy, fontSize = 12.sp)
                            // The ready count is active minus pending. For example, 5 active and 2
                            // pending shows 3 of 5.
                            Text("${active.size - pending.size} از ${active.size} آماده", fontSize = 12.sp)
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        // The border encodes progress. With no pending pieces it is green and the
                        // label shows done. If some are ready (active > pending) it is orange. If
                        // none are ready it is red; for example, 4 active and 4 pending gives red.
                        Button(
                            onClick = { readyAction(pending, pieces, canReady, canUndo, scope, busy, openId, api, onMessage, error, detail, rows) },
                            modifier = Modifier.weight(1f),
                            // With pending pieces this readies them; otherwise it undoes a ready piece
                            enabled = !busy.value && (if (pending.isNotEmpty()) canReady else pieces.any { it.optInt("status") == 1 } && canUndo),
                            colors = clReadyColors(pending.isEmpty(), pending.isNotEmpty() && active.size > pending.size),
                            border = BorderStroke(1.dp, if (pending.isEmpty()) Color(0xFF237B49) else if (active.size > pending.size) ClOrange else Color(0xFFB63D3D)),
                            contentPadding = PaddingValues(3.dp)
                        ) { Text(if (pending.isEmpty()) "✓ آماده" else "آماده شود", fontSize = 12.sp) }
                        // lineId holds a single id. Pressing this button on the line already
                        // stored clears it to an empty string, and pressing it on another line
                        // replaces the stored id.
                        OutlinedButton({ lineId.value = if (lineId.value == str(line, "id")) "" else str(line, "id") }, enabled = !busy.value, contentPadding = PaddingValues(5.dp)) { Text("جزئیات") }
                    }
                    // Piece rows appear only when expanded is true, and a Divider precedes each
                    // row.
                    if (expanded) pieces.forEach { p ->
                        Divider()
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                                Text("${str(line, "serviceName")} ${p.optInt("pieceNo")} | کد ${str(p, "id")}", fontWeight = FontWeight.Medium, fontSize = 13.sp)
                                // A blank colorName is shown as a dash, so the color row is always
                                // present.
                                val c = str(p, "colorName").ifBlank { "—" }; Text("رنگ: $c", fontSize = 12.sp)
                                if (str(p, "targetColorName").isNotBlank()) Text("رنگ مقصد: ${str(p, "targetColorName")}", fontSize = 12.sp)
                                if (str(p, "notes").isNotBlank()) Text(str(p, "notes"), fontSize = 12.sp)
                                // Extras go through clObjects and are joined with a Persian comma
                                // via extraLabel. The line is omitted when the list is empty.
                                val x = clObjects(p.optJSONArray("extras"))
                                if (x.isNotEmpty()) Text(x.joinToString("، ") { extraLabel(it) }, color = ClOrange, fontSize = 12.sp)
                            }
                            val n = p.optInt("status")
                            // Only statuses 0 and 1 get a button. Status 0 needs canReady and gets
                            // a red border, while status 1 needs canUndo, gets a green border and
                            // offers cancel. Any other status gets a green text label instead.
                            if (n in 0..1) Button(
                                onClick = { pieceAction(p, canReady, canUndo, scope, busy, openId, api, onMessage, error, detail, rows) },
                                enabled = !busy.value && (if (p.optInt("status") == 0) canReady else canUndo),
                                colors = clReadyColors(p.optInt("status") == 1),
                                border = BorderStroke(1.dp, Color(if (p.optInt("status") == 1) 0xFF237B49 else 0xFFB63D3D)),
                                contentPadding = PaddingValues(6.dp)
                            ) { Text(if (p.optInt("status") == 1) "لغو" else "تایید") }
                            else Text(when (p.optInt("status")) { 1 -> "✓ آماده"; 2 -> "تحویل شد"; else -> "ابطال" }, color = Color(0xFF237B49), fontSize = 12.sp)
                        }
                    }
                }
            }
}
