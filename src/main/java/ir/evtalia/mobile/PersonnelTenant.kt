/*
 * Describes one tenant's business and position; localDriverId is nullable and may be absent.
 */
package ir.evtalia.mobile

data class PersonnelTenant(
    val tenantId: Long,
    val customerCode: String,
    val businessName: String,
    val businessType: String,
    val positionTitle: String,
    val localDriverId: Int?,
)
