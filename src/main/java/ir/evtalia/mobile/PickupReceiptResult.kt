/*
 * Pickup receipt outcomes: success carrying an id, rejection carrying a status code, or an unknown
 * connection outcome.
 */
package ir.evtalia.mobile

sealed class PickupReceiptResult {
    data class Success(val receiptId: Long, val message: String) : PickupReceiptResult()
    data class Rejected(val message: String, val statusCode: Int) : PickupReceiptResult()
    data class ConnectionUnknown(val message: String) : PickupReceiptResult()
}
