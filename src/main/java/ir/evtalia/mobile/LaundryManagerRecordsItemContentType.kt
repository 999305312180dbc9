/*
 * Maps a list index to the content type computed from that item.
 */
package ir.evtalia.mobile

class LaundryManagerRecordsItemContentType(
    private val items: List<*>,
    private val contentType: (Any?) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
