/*
 * Renders one finance definition row as a card and, for managers, loads that row into the shared
 * edit-form state. Which fields appear depends on kind: Account and Pos show the linked parent,
 * Account adds account number and opening balance, and Pos adds terminal number. Pressing edit
 * copies the row's values into the caller's MutableState holders and sets editing to true, so the
 * caller's form reads them from there.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun ClFinanceCardColumn(
    r: JSONObject,
    canManage: Boolean,
    kind: MutableState<String>,
    data: MutableState<JSONObject?>,
    original: MutableState<JSONObject?>,
    parent: MutableState<Long?>,
    name: MutableState<String>,
    opening: MutableState<String>,
    number: MutableState<String>,
    card: MutableState<String>,
    iban: MutableState<String>,
    terminal: MutableState<String>,
    psp: MutableState<String>,
    active: MutableState<Boolean>,
    error: MutableState<String>,
    editing: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(str(r, "name"), color = ClNavy, fontWeight = FontWeight.Bold)
        if (kind.value == "Account" || kind.value == "Pos") {
            // Finds the parent among clFinanceParentRows by matching its id to this row's
            // parentId; if none matches, a dash is shown.
            val parentName = clFinanceParentRows(kind, data).firstOrNull { it.optLong("id") == r.optLong("parentId") }?.let { p -> str(p, "name") } ?: "—"
            Text("مرتبط با: $parentName")
        }
        if (kind.value == "Account") {
            Text("شماره حساب: ${str(r, "accountNumber")}")
            Text("موجودی اولیه: ${clMoney(str(r, "openingBalance"))} ریال")
        }
        if (kind.value == "Pos") {
            Text("شماره پایانه: ${str(r, "terminalNumber")}")
        }
        // Both the status label and its color follow isActive; a missing key reads as false, so
        // the row then shows as inactive in the error color.
        Text(
            if (r.optBoolean("isActive")) "فعال" else "غیرفعال",
            color = if (r.optBoolean("isActive")) Color(0xFF237B49) else MaterialTheme.colorScheme.error
        )
        if (canManage) {
            // Disabled while busy. The click keeps the row as original, treats a parentId of zero
            // or less as no parent, turns a blank opening balance into 0, and clears any earlier
            // error before entering edit mode.
            OutlinedButton(enabled = !busy.value, onClick = {
                original.value = r
                parent.value = r.optLong("parentId").takeIf { it > 0 }
                name.value = str(r, "name")
                opening.value = r.optString("openingBalance", "0").ifBlank { "0" }
                number.value = str(r, "accountNumber")
                card.value = str(r, "cardNumber")
                iban.value = str(r, "ibanNumber")
                terminal.value = str(r, "terminalNumber")
                psp.value = str(r, "bankAccount")
                active.value = r.optBoolean("isActive")
                error.value = ""
                editing.value = true
            }) { Text("ویرایش", color = ClGold) }
        }
    }
}
