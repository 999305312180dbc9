/*
 * Maps a list index to the key computed from that item.
 */
package ir.evtalia.mobile

class LaundryManagerRecordsItemKey(
    private val items: List<*>,
    private val key: (Any?) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
