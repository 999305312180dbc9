/*
 * Immutable value holding one receipt's mission, total quantity and status; the viewed and invoice
 * fields are nullable.
 */
package ir.evtalia.mobile

internal data class CourierReceipt(
    val receiptId: Long,
    val missionId: Long,
    val totalQuantity: Int,
    val createdAt: String,
    val status: Int,
    val viewedAt: String?,
    val localFactorId: Int?,
    val factorNumber: Int?,
    val invoicedAt: String?,
)
