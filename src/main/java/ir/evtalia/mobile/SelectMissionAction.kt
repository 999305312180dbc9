/*
 * Click handler that makes its mission the selected one. It clears quantities picked for the
 * previous mission and hides service selection.
 */
package ir.evtalia.mobile

import androidx.compose.runtime.MutableState

internal class SelectMissionAction(
    private val mission: CourierMission,
    private val selectedMission: MutableState<CourierMission?>,
    private val selectedQuantities: MutableState<Map<Int, Int>>,
    private val showServiceSelection: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectedMission.value = mission
        selectedQuantities.value = emptyMap()
        showServiceSelection.value = false
    }
}
