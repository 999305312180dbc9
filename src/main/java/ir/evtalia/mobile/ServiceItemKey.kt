/*
 * Turns a list position into its service item's key via key.
 */
package ir.evtalia.mobile

class ServiceItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
