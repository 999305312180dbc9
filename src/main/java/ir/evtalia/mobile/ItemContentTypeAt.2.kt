/*
 * Returns the content type computed for the item at an index.
 */
package ir.evtalia.mobile

private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
