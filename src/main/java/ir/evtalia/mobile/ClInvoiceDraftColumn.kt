/*
 * Draws one editable invoice-draft line inside a parent column. The header shows the service name
 * and group with action buttons, a summary row shows the piece count and total, and an expanded
 * view holds an editor for each piece. Every edit goes through cl-prefixed helper calls that
 * receive the MutableState objects passed in by the caller, so this code keeps almost no state of
 * its own. The expanded line and the open extras panel are each one shared value matched against
 * this line's id or a piece key. When every line gets the same state, at most one of each is open
 * at a time.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

/**
 * Only reads the caller's states and hands them to helpers; all writes happen inside those
 * helpers. The id ties this line to the shared expanded and extraOpen values and to every piece
 * key built below, so it must be unique among the drawn lines.
 */
@Composable
fun ColumnScope.ClInvoiceDraftColumn(
    id: Int,
    line: ClDraftLine,
    quantityId: MutableIntState,
    quantityText: MutableState<String>,
    lines: MutableState<List<ClDraftLine>>,
    error: MutableState<String>,
    extraOpen: MutableState<String?>,
    removeId: MutableIntState,
    reduction: MutableState<Pair<Int, Int>?>,
    removeUnits: MutableState<Set<Int>>,
    extraMap: Map<Int, JSONObject>,
    policy: MutableState<JSONObject>,
    priceId: MutableIntState,
    priceText: MutableState<String>,
    expanded: MutableIntState,
    type: Int,
    extras: MutableState<List<JSONObject>>,
) {
    Column(Modifier.padding(8.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The name is read once through str and reused by the icon and the bold title.
            val serviceName = str(line.service, "serviceName")
            ClGarmentIcon(serviceName, Modifier.size(29.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    serviceName,
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp
                )
                Text(
                    str(line.service, "groupName"),
                    color = ClNavy,
                    fontSize = 11.sp
                )
            }
            // The quantity button passes this line's id and the shared quantity id and text states
            // to clQuantityStep; its label comes from clQuantityLabel.
            OutlinedButton(
                { clQuantityStep(
                    id,
                    line,
                    quantityId,
                    quantityText
                ) },
                Modifier.width(44.dp),
                contentPadding = PaddingValues(2.dp),
            ) { clQuantityLabel(line) }
            OutlinedButton(
                {clQuantityIncrement(line, lines, error)},
                Modifier.width(38.dp),
                contentPadding = PaddingValues(0.dp)
            ) { Text("+l") }
            // This toggle gets the shared extraOpen, removeId, reduction and removeUnits states
            // together with lines and error, so it can change several of them in one click.
            OutlinedButton(
                { clQuantityDecrement(
                    id,
                    lines, extraOpen,
                    removeId, error,
                    reduction,
                    removeUnits) },
                Modifier.width(38.dp),
                contentPadding = PaddingValues(0.dp)
            ) { Text("l.l") }
            ClTrashButton {clRemoveTrash(id, removeId)}
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The count is the number of pieces, not a stored quantity, so it changes whenever
            // pieces are added or removed.
            val totalCount = line.pieces.size
            // The line total is the main amount minus the service discount, plus the extras total
            // looked up in extraMap. For example, a main amount of 100000 with a discount of 10000
            // and extras of 5000 gives 95000.
            val PiecTotal = clInvoiceDraftMain(line)
                .subtract(clInvoiceDraftServiceDiscount(line))
            val totalPrice = PiecTotal.add(clInvoiceDraftExtrasTotal(extraMap,line))
            Text(
                "$totalCount قلم | ${clInvoiceAmount(totalPrice)} ریال",
                Modifier.weight(1f),
                fontSize = 12.sp
            )
            // optBoolean yields false when the policy has no such key, so the price-correction
            // button is hidden unless the policy enables it.
            if (policy.value.optBoolean("allowPriceOverride"))
                TextButton({
                    clPriceOverride(
                        id,
                        line,
                        priceId,
                        priceText
                    )
                }){ Text("اصلاح قیمت") }
        }
        // clExpandToggle also receives extraOpen, so expanding or collapsing a line can change
        // which extras panel is open.
        OutlinedButton({
            clExpandToggle(
                id,
                expanded,
                extraOpen
            )
        },
            Modifier.fillMaxWidth()) {
            Text(
                if (expanded.intValue == id) "▲ بستن اقلام" else "▼ مشاهده و ویرایش"
            )
        }
        // Per-piece editor, shown only for the expanded line
        if (expanded.intValue == id) line.pieces.forEachIndexed { j, p ->
            Divider(Modifier.padding(vertical = 4.dp))
            val key = "$id:$j"
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    "${str(line.service, "serviceName")} ${j + 1}",
                    Modifier.weight(0.85f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
                Box(
                    Modifier.weight(0.85f),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Keying remember on the piece key makes each piece own its menu flag, and a
                    // fresh flag is created when the key changes.
                    val colorMenu = remember(key) {mutableStateOf(false)}
                    OutlinedButton(
                        { clColorMenuOpen(colorMenu) }, Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(2.dp)
                    ) { clColorMenuLabel(p) }
                    DropdownMenu(colorMenu.value,
                        { clColorMenuClose(colorMenu) }) {
                        clColorMenuItems(id, j,colorMenu, policy, lines)
                    }
                }
                // clNotesChange(id, j, lines) is called during composition; its result is used as
                // the field's change handler.
                OutlinedTextField(
                    p.notes, clNotesChange(id, j,lines),
                    Modifier.weight(1.3f),
                    label = { Text("تذکرات") },
                    singleLine = true, textStyle = LocalTextStyle.current.copy(fontSize = 11.sp),
                )
                // clPieceToggle gets this piece's key and the shared extraOpen state.
                Button(
                    onClick = clPieceToggle(key, extraOpen),
                    contentPadding = PaddingValues(3.dp),
                    colors = ButtonDefaults.buttonColors(ClNavy),
                ) { clPieceLabel(p) }
            }
            // The fixed-note picker shows the same notes value as the text field above and gets
            // its own change handler built from id, j and lines.
            ClFixedNotePicker(policy.value,
                p.notes,
                clFixedNoteChange(id, j, lines))
            // The target field and the color choices appear only when type is 2.
            if (type == 2) {
                OutlinedTextField(
                    p.target, clTargetChange(id, j,lines),
                    Modifier.fillMaxWidth(),
                    label = { Text("خدمت هدف") },
                    singleLine = true,
                )
                ClColorChoices(
                    p.target, clConfiguredColors(policy.value),
                    clTargetColorChoice(id, j, lines)
                )
            }
            if (!p.extras.isEmpty()) {
                // mapNotNull drops extra ids that have no entry in extraMap. Pieces with extras
                // [5, 9], where only 5 is in the map, show a single name.
                val s = p.extras.mapNotNull { extraId ->
                    extraMap[extraId]?.let {
                        str(
                            it,
                            "serviceName"
                        )
                    }
                }
                Text(
                    s.joinToString("، "),
                    color = ClOrange,
                    fontSize = 11.sp,
                )
            }
            if (extraOpen.value == key) {
                // When no extras are defined, this message appears, the loop below draws nothing,
                // and the add button is still shown.
                if (extras.value.isEmpty()) Text("خدمت جانبی فعالی تعریف نشده است.", fontSize = 12.sp)
                extras.value.forEach {
                    // optInt gives 0 when an extra has no id, so such an extra is checked only if
                    // the piece's extras contain 0.
                    val eid = it.optInt("id")
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            p.extras.contains(eid), clServiceToggle(
                                id,
                                j,eid,
                                lines
                            )
                        )
                        Text(
                            "${str(it, "serviceName")} ـ ${clMoney(str(it, "price"))}",
                            fontSize = 12.sp
                        )
                    }
                }
                // The add button receives only extraOpen, not the line or piece.
                OutlinedButton({ clExtraAdd(extraOpen) }) {
                    Text("+لر")
                }
            }
        }
    }
}
