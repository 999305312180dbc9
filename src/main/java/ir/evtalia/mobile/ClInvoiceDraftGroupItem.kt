/*
 * Builds one lazy-list row from shared Compose state: a button that opens a dropdown over the
 * entries in groups, and a single-line text field bound to search. The button sets groupOpen to
 * true, and the menu reads that flag as its expanded state and clears it on dismiss, so the button
 * and the menu share one open flag. The button label and the menu content both receive groups and
 * the selected index group, and the menu content also receives groupOpen.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import org.json.JSONObject

/** Row with the service-group picker button and the service search field. */
internal class ClInvoiceDraftGroupItem(
    private val groups: MutableState<List<JSONObject>>,
    private val groupOpen: MutableState<Boolean>,
    private val group: MutableIntState,
    private val search: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box {
                // The button is disabled while groups is empty, so the menu cannot be opened with
                // nothing to show.
                OutlinedButton(
                    onClick = { groupOpen.value = true },
                    enabled = groups.value.isNotEmpty(),
                    content = ClInvoiceDraftButtonContent(groups, group),
                )
                DropdownMenu(
                    expanded = groupOpen.value,
                    onDismissRequest = { groupOpen.value = false },
                    content = ClInvoiceDraftMenuContent(groups, group, groupOpen),
                )
            }
            // Inside the Row, weight(1f) gives the field whatever width is left after the button
            // box.
            OutlinedTextField(
                value = search.value,
                onValueChange = { search.value = it },
                label = { Text("جستجوی خدمت") },
                modifier = Modifier.weight(1f),
                singleLine = true,
            )
        }
    }
}
