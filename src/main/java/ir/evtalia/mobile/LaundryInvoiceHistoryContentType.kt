/*
 * Turns a per-item content-type function into a lookup by index over items.
 */
package ir.evtalia.mobile

private class LaundryInvoiceHistoryContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
