/*
 * One receipt line: a service, its group name and its quantity.
 */
package ir.evtalia.mobile

internal data class CourierReceiptItem(
    val itemId: Long,
    val localServiceId: Int,
    val serviceName: String,
    val groupName: String,
    val quantity: Int,
)
