/*
 * Renders one invoice line as a header with the garment icon, service name, quantity and group,
 * plus a toggle that expands the line's pieces. Each expanded piece shows its details, buttons
 * chosen by its status, staff rights and policy, and an optional inline editor. All state lives in
 * MutableState holders owned by the caller. The buttons hand the piece to helper actions such as
 * statusAction and editing, and only SaveEdit receives the scope, api and invoice it needs for a
 * request. Every piece action and editor button is disabled while busy is true.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * staffReadOnly removes most actions, and staffDeliver and staffDeliveryUndo give delivery and
 * delivery undo back to read-only staff. A null policy allows most actions by default, but direct
 * delivery always needs an explicit allowDirectDelivery of true. type 2 adds target color fields
 * to the display and the editor.
 */
@Composable
internal fun ColumnScope.ClInvoiceLineContent(
    line: JSONObject,
    expandedId: MutableState<String>,
    type: Int,
    staffReadOnly: Boolean,
    staffDeliver: Boolean,
    canDeliver: Boolean,
    canPartial: Boolean,
    remaining: Int,
    staffDeliveryUndo: Boolean,
    busy: MutableState<Boolean>,
    statusAction: MutableState<Pair<Int, List<JSONObject>>?>,
    policy: MutableState<JSONObject?>,
    editing: MutableState<JSONObject?>,
    editColor: MutableState<String>,
    editTarget: MutableState<String>,
    editNotes: MutableState<String>,
    scope: CoroutineScope,
    api: ClApi,
    inv: JSONObject,
    onMessage: (String) -> Unit,
    error: MutableState<String>,
    detail: MutableState<JSONObject?>,
) {
    Column(Modifier.padding(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val serviceName = line.str("serviceName")
            ClGarmentIcon(
                serviceName,
                Modifier.size(38.dp),
            )
            Column(Modifier.weight(1f)) {
                val quantity = line.str("quantity")
                // The quantity string is parsed by clDec, and stripTrailingZeros with
                // toPlainString drops padding without switching to exponent form, so "10.50" shows
                // as 10.5 and "10.0" shows as 10.
                Text("$serviceName × ${clDec(quantity).stripTrailingZeros().toPlainString()}", fontWeight = FontWeight.Bold)
                Text(line.str("groupName"), color = ClNavy, fontSize = 12.sp)
            }
        }
        OutlinedButton(
            onClick = { ToggleExpanded(line, expandedId) },
            modifier = Modifier.fillMaxWidth(),
        ) { ToggleLabel(line, expandedId) }
        // Pieces show only when expandedId holds this line's id, and because the state holds one
        // id, lines that share it expand one at a time.
        if (expandedId.value == line.str("id")) clObjects(line.optJSONArray("pieces")).forEach { piece ->
            Divider(Modifier.padding(vertical = 4.dp))
            Text("قلم ${piece.optInt("pieceNo")} | کد ${piece.str("id")}", color = ClNavy, fontWeight = FontWeight.Medium)
            Text("رنگ: ${piece.str("colorName").ifBlank { "—" }}  |  ${piece.str("notes")}")
            if (type == 2) Text("رنگ مقصد: ${piece.str("targetColorName")}")
            clObjects(piece.optJSONArray("extras")).forEach { extra ->
                val price = if (extra.has("price") && !extra.isNull("price")) { " | ${clMoney(extra.str("price"))}" } else { "" }
                Text("+ ${extra.str("serviceName")}$price", fontSize = 12.sp)
            }
            Text(
                when (piece.optInt("status")) {
                    1 -> "آماده"
                    2 -> "تحویل‌شده"
                    3 -> "ابطال‌شده"
                    else -> "در حال انجام"
                },
            )
            // Status actions available for the piece, depending on staff rights and policy
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                when (piece.optInt("status")) {
                    0 -> {
                        // Cancelling is offered only to staff who are not read-only.
                        if (!staffReadOnly) TextButton(
                            onClick = { PieceCancelAction(piece, statusAction) },
                            enabled = !busy.value,
                        ) { CancelLabel() }
                        // This reads as !staffReadOnly || staffDeliver. Direct delivery also needs
                        // a loaded policy with allowDirectDelivery true, so a null policy hides
                        // the button.
                        if (!(staffReadOnly && !staffDeliver)) {
                            val policyNow = policy.value
                            // When canPartial is false, the button is enabled only while remaining
                            // equals 1. For example, remaining 3 with canPartial false disables it
                            // even when canDeliver is true.
                            if (policyNow?.optBoolean("allowDirectDelivery") == true) OutlinedButton(
                                onClick = { PieceDirectDeliverAction(piece, statusAction) },
                                enabled = !busy.value && canDeliver && (canPartial || remaining == 1),
                            ) { DirectDeliverLabel() }
                        }
                    }
                    1 -> {
                    // Ready pieces use the same delivery gating as direct delivery, so read-only
                    // staff with staffDeliver still get this button.
                    if (!staffReadOnly || staffDeliver) OutlinedButton(
                        onClick = { PieceDeliverAction(piece, statusAction) },
                        enabled = !busy.value && canDeliver && (canPartial || remaining == 1),
                    ) { DeliverLabel() }
                    if (!staffReadOnly) {
                        val policyNow = policy.value
                        // Undoing readiness is allowed when no policy is loaded or when
                        // allowReadyUndo is missing, and is blocked only by an explicit false.
                        TextButton(
                            onClick = { PieceReadyUndoAction(piece, statusAction) },
                            enabled = !busy.value && (policyNow == null || policyNow.optBoolean("allowReadyUndo", true)),
                        ) { ReadyUndoLabel() }
                    }
                    }
                    2 -> if (!(staffReadOnly && !staffDeliveryUndo)) {
                        val policyNow = policy.value
                        // Read-only staff need an explicit allowDeliveryUndo of true, while other
                        // staff are allowed unless it is explicitly false. With a null policy, the
                        // first case disables the button and the second enables it.
                        val undoAllowed = if (staffReadOnly) {
                            policyNow?.optBoolean("allowDeliveryUndo", false) == true
                        } else {
                            policyNow == null || policyNow.optBoolean("allowDeliveryUndo", true)
                        }
                        TextButton(
                            onClick = { PieceDeliveryUndoAction(piece, statusAction) },
                            enabled = !busy.value && undoAllowed,
                        ) { DeliveryUndoLabel() }
                    }
                }
            }
            // Editing applies only to pending (0) and ready (1) pieces. allowPieceEdit gates both,
            // and ready pieces additionally need allowReadyPieceEdit, which defaults to true.
            if (!staffReadOnly && piece.optInt("status") in 0..1) {
                val policyNow = policy.value
                val allowEdit = policyNow == null || policyNow.optBoolean("allowPieceEdit", true)
                val allowReadyEdit = piece.optInt("status") == 0 || policyNow == null || policyNow.optBoolean("allowReadyPieceEdit", true)
                if (allowEdit && allowReadyEdit) TextButton(
                    onClick = { PieceEditAction(piece, editing, editColor, editTarget, editNotes) },
                    enabled = !busy.value,
                ) { PieceEditLabel() }
            }
            // Inline editor for the piece currently being edited
            if (editing.value?.str("id") == piece.str("id")) {
                val colorText = editColor.value
                OutlinedTextField(colorText, { ColorTyped(editColor, it) }, label = { ColorLabel() }, modifier = Modifier.fillMaxWidth())
                val policyNow = policy.value
                // Color choices come from the policy's configured colors when a policy is loaded,
                // otherwise from clColorOptions.
                ClColorChoices(colorText, policyNow?.let { clConfiguredColors(it) } ?: clColorOptions, { ColorChosen(editColor, it) })
                if (type == 2) OutlinedTextField(editTarget.value, { TargetTyped(editTarget, it) }, label = { TargetLabel() }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(editNotes.value, { NotesTyped(editNotes, it) }, label = { NotesLabel() }, modifier = Modifier.fillMaxWidth())
                // The fixed-note picker needs the policy, so it is omitted until one is loaded.
                if (policyNow != null) ClFixedNotePicker(policyNow, editNotes.value) { NoteChosen(editNotes, it) }
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // SaveEdit receives the edit buffers, busy, error, detail and editing, so
                    // saving, error reporting, refreshing and closing the editor are handled there
                    // rather than here.
                    Button(
                        onClick = {
                            SaveEdit(
                                scope,
                                api,
                                inv,
                                piece,
                                onMessage,
                                busy,
                                error,
                                editColor,
                                editTarget,
                                editNotes,
                                detail,
                                editing,
                            )
                        },
                        enabled = !busy.value,
                    ) { OrderSaveLabel() }
                    TextButton(onClick = { CloseEdit(editing) }, enabled = !busy.value) { EditCancelLabel() }
                }
            }
        }
    }
}
