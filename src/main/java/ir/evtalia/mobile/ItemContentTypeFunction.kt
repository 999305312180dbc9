/*
 * Turns a list index into the contentType function's result for that item.
 */
package ir.evtalia.mobile

internal class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
