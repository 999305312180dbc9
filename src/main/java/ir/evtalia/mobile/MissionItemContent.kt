/*
 * Renders one lazy-list row from the item at the given index, drawn as a mission card. Clicking
 * the card selects that mission through the shared states.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class MissionItemContent(
    private val items: List<Any?>,
    private val selectedMission: MutableState<CourierMission?>,
    private val selectedQuantities: MutableState<Map<Int, Int>>,
    private val showServiceSelection: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast requires a CourierMission at this index. Any other value, null included, throws
        // here.
        val mission = items[index] as CourierMission
        // The click action is kept across recompositions as long as the mission stays the same
        val onClick = remember(mission) {
            SelectMissionAction(mission, selectedMission, selectedQuantities, showServiceSelection)
        }
        CourierMissionCard(mission, onClick)
    }
}
