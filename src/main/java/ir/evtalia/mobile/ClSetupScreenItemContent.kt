/*
 * Renders one editable price row of a lazy list from a JSONObject item. The item's "id" keys the
 * shared edits map, which holds only prices that differ from the normalized original, and the
 * field shows that pending edit or else the original. The field is disabled while either the
 * shared busy flag or the shared loading flag is true.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

internal class ClSetupScreenItemContent(
    private val items: List<Any>,
    private val edits: SnapshotStateMap<Int, String>,
    private val busyDelegate: MutableState<Boolean>,
    private val loadingDelegate: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val r = items[index] as JSONObject
        // optInt yields 0 when "id" is absent or not numeric, so such rows share one edit key.
        val id = r.optInt("id")
        val price = r.str("price")
        // Normalizes the price for display and comparison, e.g. "1500.00" becomes "1500"; an
        // unparsable price gives an empty field.
        val initial = price.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString().orEmpty()
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(
                    r.str("serviceName"),
                    fontSize = 13.sp,
                )
                if (!r.optBoolean("isActive")) {
                    Text("غیرفعال", fontSize = 11.sp)
                }
            }
            val value = edits[id] ?: initial
            // Stores the edited price for this service; an unchanged value drops the pending edit
            val onValueChange = remember(initial, id) {
                { v: String ->
                    if (v == initial) {
                        edits.remove(id)
                    } else {
                        edits[id] = v
                    }
                    Unit
                }
            }
            val enabled = !busyDelegate.value && !loadingDelegate.value
            EvtaliaMoneyTextField(value, onValueChange, "ریال", Modifier.weight(1f), enabled)
        }
        Divider()
    }
}
