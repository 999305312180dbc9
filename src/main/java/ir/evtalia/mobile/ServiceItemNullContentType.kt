/*
 * Supplies null as the content type for any service list item.
 */
package ir.evtalia.mobile

object ServiceItemNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
