package ir.evtalia.mobile

/**
 * Returns null for any argument, for use as a default item function.
 */
object ClInvoiceDraftItemNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?) = null
}
