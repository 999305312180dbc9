/*
 * Turns a per-item key function into a lookup by list index.
 * Looks up the item at an index and returns its key; maps a list index to the key of the item
 * stored there (one class for lists of nullable and non-null items alike).
 */
package ir.evtalia.mobile

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
