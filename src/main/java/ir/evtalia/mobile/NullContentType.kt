/*
 * Content-type function that returns null for every item it gets.
 */
package ir.evtalia.mobile

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
