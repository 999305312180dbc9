/*
 * Pairs a numeric id with the raw JSON object of one invoice-history entry.
 */
package ir.evtalia.mobile

import org.json.JSONObject

internal data class InvoiceHistoryRow(
    val id: Long,
    val history: JSONObject,
)
