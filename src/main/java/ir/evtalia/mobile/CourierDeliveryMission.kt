/*
 * Holds one delivery mission's customer contacts, address, factor number and remaining amount as
 * an immutable value.
 */
package ir.evtalia.mobile

import java.math.BigDecimal

internal data class CourierDeliveryMission(
    val id: Long,
    val factorNumber: Int,
    val customerName: String,
    val customerMobile: String,
    val customerPhone: String,
    val deliveryAddress: String,
    val description: String,
    val remainingAmount: BigDecimal
)
