/*
 * Supplies null as the content type for any group list item.
 */
package ir.evtalia.mobile

object GroupItemNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
