/*
 * Renders the price field as one full-width list item, passing the matching ClField and a
 * fill-width modifier to the caller's renderField composable.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Standalone `price` item inside the `LazyColumn`, rendered at full width.
 *
 * `fields` must contain a field with key `price`; otherwise
 * [NoSuchElementException] is thrown.
 */
internal class ClEditorPriceItem(
    private val renderField: @Composable (ClField, Modifier) -> Unit,
    private val fields: List<ClField>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        with(scope) {
            // If several fields share the key price, only the first in list order is rendered.
            renderField(fields.first { it.key == "price" }, Modifier.fillMaxWidth())
        }
    }
}
