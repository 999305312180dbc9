/*
 * Turns an item-based key function into a lookup by list index.
 */
package ir.evtalia.mobile

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
