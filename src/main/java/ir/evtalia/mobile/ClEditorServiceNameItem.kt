/*
 * Renders the serviceName field across the full item width through the supplied renderField.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class ClEditorServiceNameItem(
  private val renderField: @Composable (ClField, Modifier) -> Unit,
  private val fields: List<ClField>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    // first throws if no field has the key serviceName.
    renderField(fields.first { field: ClField -> field.key == "serviceName" }, Modifier.fillMaxWidth())
  }
}
