/*
 * Groups four boolean flags for courier app features and actions.
 */
package ir.evtalia.mobile

internal data class CourierPermissionState(
    val canUseCourierApp: Boolean,
    val canViewCourierWorklist: Boolean,
    val canCreatePickupReceipt: Boolean,
    val canCompleteDelivery: Boolean
)
