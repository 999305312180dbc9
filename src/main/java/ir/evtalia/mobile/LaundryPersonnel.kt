/*
 * Holds a staff member's identity, contact, title, active status and two permission flags.
 */
package ir.evtalia.mobile

internal data class LaundryPersonnel(
    val localDriverId: Int,
    val mobile: String,
    val fullName: String,
    val positionTitle: String,
    val isActive: Boolean,
    val canViewCourierWorklist: Boolean,
    val canCreatePickupReceipt: Boolean,
    val mobileVerifiedAt: String? = null
)
