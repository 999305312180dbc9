package ir.evtalia.mobile

/**
 * A frozen invoice-history query.
 */
internal data class InvoiceHistoryQuery(
    val from: String,
    val to: String,
    val cursor: Long?,
    val sequence: Int,
)
