/*
 * Lays out the displayOrder and labelCount fields side by side in one list item, handing each
 * field's drawing to renderField with an equal weight modifier.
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
 * 2-col `LazyColumn` item with `displayOrder` + `labelCount`,
 * each taking an equal share of the row width.
 *
 * Same shape as [ClEditorWeightRowCoverDiscount]. Both fields must be
 * present in `fields`; otherwise [NoSuchElementException] is thrown.
 */
internal class ClEditorWeightRowOrderLabels(
    private val renderField: @Composable (ClField, Modifier) -> Unit,
    private val fields: List<ClField>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        with(scope) {
            // With the 8dp gap, a 360dp-wide row leaves 352dp, so each field gets 176dp; Top
            // alignment keeps fields of different heights flush at their top edges.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Call order sets placement, so displayOrder sits at the row's start;
                // Modifier.weight resolves here because this lambda runs in RowScope.
                renderField(fields.first { it.key == "displayOrder" }, Modifier.weight(1f))
                renderField(fields.first { it.key == "labelCount" }, Modifier.weight(1f))
            }
        }
    }
}
