package ir.evtalia.mobile

/**
 * Maps a list index to the key of the item at that index.
 */
class ClInvoiceDraftItemKey(
    private val key: Function1<Any?, Any>, 
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
