/*
 * Renders one lazy-list row by casting the indexed item to ManagementMission and taking its
 * courier label from the shared name map, whose state read recomposes the row when the map
 * changes. Both values then go to ManagementMissionCard.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ManagementMissionItemContent(
    private val items: List<Any>,
    private val courierNamesState: MutableState<Map<Int, String>>,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // Throws ClassCastException for any item that is not a ManagementMission.
        val mission = items[index] as ManagementMission
        val courierId = mission.assignedCourierId?.toInt()
        // Falls back to "courier number <id>" for unknown names and "not assigned" without a courier
        val courierName = courierId?.let { id ->
            courierNamesState.value[id]?.takeIf { it.isNotBlank() } ?: "پیک شماره $id"
        } ?: "تخصیص داده نشده"
        ManagementMissionCard(
            mission,
            courierName,
        )
    }
}
