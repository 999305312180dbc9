/*
 * Renders the bottom section of an invoice draft list as one lazy-list item: a notes field, a
 * financial summary, an optional invoice discount field and an optional zero-price confirmation
 * checkbox. The caller computes the amounts and passes them in. Edits are written back into the
 * shared MutableState holders, so the caller sees them and this item recomposes.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import java.math.BigDecimal

import org.json.JSONObject

class ClInvoiceDraftItem(
    private val subtotal: BigDecimal,
    private val autoDiscount: BigDecimal,
    private val total: BigDecimal,
    private val eligible: BigDecimal,
    private val zero: Boolean,
    private val notesState: MutableState<String>,
    private val linesState: MutableState<List<ClDraftLine>>,
    private val extraMap: Map<Int, JSONObject>,
    private val discountState: MutableState<String>,
    private val policyState: MutableState<JSONObject>,
    private val confirmZeroState: MutableState<Boolean>
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        val notes = notesState.value
        // The handler keeps at most the first 1000 characters of the input. It is remembered
        // without keys, so recompositions reuse one handler instance.
        val onNotesChange = remember { { v: String ->
            notesState.value = v.take(1000)
        } }
        OutlinedTextField(
            value = notes,
            onValueChange = onNotesChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("توضیحات") }
        )
        
        val lines = linesState.value
        val serviceSubtotal = lines.fold(BigDecimal.ZERO) { value, entry -> value.add(clInvoiceDraftExtrasTotal(extraMap, entry)) }
        // The per-line extras are taken out of the subtotal. For example, a subtotal of 500 with
        // extras totalling 120 shows 380.
        val finalSubtotal = subtotal.subtract(serviceSubtotal)
        val serviceTotal = lines.fold(BigDecimal.ZERO) { value, entry -> value.add(clInvoiceDraftExtrasTotal(extraMap, entry)) }
        // The displayed discount is the automatic service discount plus the parsed manual field.
        // For example, 2000 automatic plus "5000" typed gives 7000.
        val discount = autoDiscount.add(clDec(discountState.value))
        
        ClFinancialSummary(finalSubtotal, serviceTotal, discount, total)
        Text("تخفیف اختصاصی خدمات: ${clInvoiceAmount(autoDiscount)} ریال", fontSize = 12.sp)
        
        // A policy without the "allowDiscount" key still shows the field, because optBoolean
        // defaults to true.
        if (policyState.value.optBoolean("allowDiscount", true)) {
            val discountValue = discountState.value
            val onDiscountChange = remember { { v: String ->
                discountState.value = v
            } }
            EvtaliaMoneyTextField(
                discountValue,
                onDiscountChange,
                "تخفیف فاکتور (ریال)",
                Modifier.fillMaxWidth()
            )
            Text("حداکثر تخفیف فاکتور: ${clInvoiceAmount(eligible)}", fontSize = 12.sp)
        }
        
        // The checkbox appears only when the caller flags a zero-price line and the policy does
        // not forbid zero prices.
        if (zero && policyState.value.optBoolean("allowZeroPrice", true)) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                val confirmZero = confirmZeroState.value
                val onConfirmZeroChange = remember { { v: Boolean ->
                    confirmZeroState.value = v
                } }
                Checkbox(checked = confirmZero, onCheckedChange = onConfirmZeroChange)
                Text("ثبت خدمت بدون تعرفه را تأیید می\u200cکنم.")
            }
        }
    }
}
