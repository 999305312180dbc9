/*
 * Holds one courier mission's identifiers, contact details, address, description and status.
 */
package ir.evtalia.mobile

data class CourierMission(
    val id: Long,
    val localMissionId: Int,
    val customerName: String,
    val mobile: String,
    val phone: String,
    val address: String,
    val description: String,
    val status: Int
)
