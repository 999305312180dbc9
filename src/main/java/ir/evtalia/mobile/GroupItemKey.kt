/*
 * Turns a list position into its group item's key via key.
 */
package ir.evtalia.mobile

class GroupItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
