/*
 * Shows a single ClToggle as a lazy-list item, bound to singlePiece and disabled while busy is
 * true.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ClEditorToggleItem(
    private val singlePiece: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        ClToggle(
            label = "هر تعداد در یک ردیف، یک قلم محسوب شود",
            checked = singlePiece.value,
            enabled = !busy.value,
            onCheckedChange = remember { { checked: Boolean -> singlePiece.value = checked } }
        )
    }
}
