/*
 * Draws one lazy-list row with two labelled checkboxes side by side, each bound to a MutableState
 * owned by the caller, so a tap writes straight back to that state. The left checkbox edits
 * excludeDiscount and the right one edits active. While busy is true, both are disabled. The row
 * is drawn by invoking the instance from inside a LazyItemScope, such as an item block.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ClEditorRowItem(
    private val excludeDiscount: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val active: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weights 1.40 and 1 split the width left after the 8dp gap, so the left group
            // gets 1.4/2.4, about 58%, and the right group about 42%.
            Row(
                modifier = Modifier.weight(1.40f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = excludeDiscount.value,
                    onCheckedChange = remember { { checked: Boolean -> excludeDiscount.value = checked } },
                    enabled = !busy.value
                )
                // With weight 1f the label takes only the width left beside the checkbox, so long
                // text wraps instead of pushing the checkbox out.
                Text(
                    text = "فاقد تخفیف در فاکتور",
                    modifier = Modifier.weight(1f),
                    fontSize = 12.sp
                )
            }

            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = active.value,
                    onCheckedChange = remember { { checked: Boolean -> active.value = checked } },
                    enabled = !busy.value
                )
                Text(text = "فعال", fontSize = 12.sp)
            }
        }
    }
}
