package ir.evtalia.mobile

/**
 * Maps a list index to the content type of the item at that index.
 */
class ClInvoiceDraftItemContentType(
    private val contentType: (Any?) -> Any?, 
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
