package ir.evtalia.mobile

/**
 * Returns null for any argument, for use as a default item function.
 */
object ClInvoiceDraftItemNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
