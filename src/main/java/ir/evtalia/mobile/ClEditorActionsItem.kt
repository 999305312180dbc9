/*
 * Draws one lazy-list header row for the service editor: a bold title beside a group picker. The
 * picker's open flag is expanded, set true by the button and false on dismiss. Button content is
 * built from the group list and the selected group state, and menu content also gets the order,
 * catalog and expanded state.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class ClEditorActionsItem(
  private val update: Boolean,
  private val busy: MutableState<Boolean>,
  private val expanded: MutableState<Boolean>,
  private val groups: List<JSONObject>,
  private val group: MutableState<Int>,
  private val orderTouched: MutableState<Boolean>,
  private val catalogLoading: MutableState<Boolean>,
  private val catalog: MutableState<List<JSONObject>>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    Row(
      modifier = Modifier
          .fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The title reads as editing when update is true and as creating otherwise. With weight 1f
      // against the picker's 1.35f, the title gets about 43% of the width left after the 8 dp gap.
      Text(
        if (update) "ویرایش خدمات" else "ایجاد خدمات",
        modifier = Modifier.weight(1f),
        color = ClNavy,
        fontWeight = FontWeight.Bold,
      )
      // Group picker: the button opens the menu and is disabled while busy.
      Box(modifier = Modifier.weight(1.35f)) {
        OutlinedButton(
          onClick = { expanded.value = true },
          modifier = Modifier.fillMaxWidth(),
          enabled = !busy.value,
          contentPadding = PaddingValues(8.dp, 8.dp),
        ) {
          ClEditorGroupButtonContent(groups, group)(this)
        }
        // Dismissing the menu, by tapping outside it or pressing back, only closes it and leaves
        // the group and catalog state as they are.
        DropdownMenu(
          expanded = expanded.value,
          onDismissRequest = { expanded.value = false },
        ) {
          ClEditorGroupMenuContent(groups, group, orderTouched, catalogLoading, catalog, expanded)(this)
        }
      }
    }
  }
}
