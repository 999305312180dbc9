/*
 * Records whether a pickup receipt exists and its id, which may be null.
 */
package ir.evtalia.mobile

data class PickupReceiptStatus(val hasReceipt: Boolean, val receiptId: Long?)
