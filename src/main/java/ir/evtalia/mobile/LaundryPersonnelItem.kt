/*
 * Renders one personnel entry of a lazy list: it picks the person by index, builds two remembered
 * callbacks that share the message state, and hands both to LaundryPersonnelCard.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class LaundryPersonnelItem(
    private val items: List<LaundryPersonnel>,
    private val selectedPerson: MutableState<LaundryPersonnel?>,
    private val permissionPerson: MutableState<LaundryPersonnel?>,
    private val actionMessage: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index lies outside items.
        val person = items[index]
        // Recreated only when the state object or person changes, so recompositions reuse one
        // callback.
        val onSelect = remember(selectedPerson, person) {
            selectPersonAction(person, actionMessage, selectedPerson)
        }
        val onPermission = remember(permissionPerson, person) {
            permissionPersonAction(person, actionMessage, permissionPerson)
        }
        LaundryPersonnelCard(
            person = person,
            onSetInitialPassword = onSelect,
            onManagePermissions = onPermission
        )
    }
}
