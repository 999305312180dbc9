package ir.evtalia.mobile

/**
 * Maps a list index to the key of the item at that index.
 */
class ClInvoiceDraftItemKey(
    private val key: (Any?) -> Any, 
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
