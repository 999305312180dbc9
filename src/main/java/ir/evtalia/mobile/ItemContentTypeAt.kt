/*
 * Turns an item-based content-type function into a lookup by list index.
 * Returns the content type computed for the item at an index, which may be null.
 */
package ir.evtalia.mobile

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
