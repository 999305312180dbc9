/*
 * Copies a chosen record's JSON into the editor's state when called as a no-argument callback, so
 * the form shows that record.
 */
package ir.evtalia.mobile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlin.text.toBigDecimalOrNull
import org.json.JSONObject

internal class ClEditorLoadRecordAction(
  private val r: JSONObject,
  private val fields: List<ClField>,
  private val selected: MutableState<JSONObject?>,
  private val values: SnapshotStateMap<String, String>,
  private val active: MutableState<Boolean>,
  private val singlePiece: MutableState<Boolean>,
  private val excludeDiscount: MutableState<Boolean>,
  private val invoiceType: MutableIntState,
  private val orderTouched: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val focusAfterSave: MutableIntState,
) : () -> Unit {
  override fun invoke() {
    selected.value = r

    // Each field's value is read by its key, and price is normalized: "12.500" becomes "12.5",
    // "100.00" becomes "100", and a non-numeric price becomes empty.
    fields.forEach { field ->
      values[field.key] = when (field.key) {
        "price" -> str(r, field.key).toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString().orEmpty()
        else -> str(r, field.key)
      }
    }

    // When a flag is missing, the record counts as active, not single-piece and not excluded from
    // discount. A missing invoiceType becomes 1.
    active.value = r.optBoolean("isActive", true)
    singlePiece.value = r.optBoolean("countAsSingleItem")
    excludeDiscount.value = r.optBoolean("excludeInvoiceDiscount")
    invoiceType.intValue = r.optInt("invoiceType", 1)
    orderTouched.value = true
    error.value = null
    // The increment changes the value on every load, even of the same record, so anything reading
    // this counter sees each load.
    focusAfterSave.intValue += 1
  }
}
