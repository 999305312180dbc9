/*
 * Immutable record of a mission with its customer, courier and status.
 */
package ir.evtalia.mobile

internal data class ManagementMission(
    val id: Long,
    val localMissionId: Int,
    val customerName: String,
    val customerAddress: String,
    val assignedCourierId: Int?,
    val status: Int,
)
