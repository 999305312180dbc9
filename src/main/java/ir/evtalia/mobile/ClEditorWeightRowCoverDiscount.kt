/*
 * Builds one list item holding coverCount and discountPercent next to each other, each drawn by
 * the supplied renderField with weight 1f so both get half of the width left after the gap.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 2-col `LazyColumn` item with `coverCount` + `discountPercent`,
 * each taking an equal share of the row width.
 *
 * Both fields must be present in `fields`; otherwise
 * [NoSuchElementException] is thrown.
 */
internal class ClEditorWeightRowCoverDiscount(
    private val renderField: @Composable (ClField, Modifier) -> Unit,
    private val fields: List<ClField>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        with(scope) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // coverCount is emitted first, so it sits at the row's start; each lookup takes
                // the first field whose key matches.
                renderField(fields.first { it.key == "coverCount" }, Modifier.weight(1f))
                renderField(fields.first { it.key == "discountPercent" }, Modifier.weight(1f))
            }
        }
    }
}
