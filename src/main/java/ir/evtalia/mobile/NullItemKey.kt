/*
 * Key function that ignores its item and always returns null.
 */
package ir.evtalia.mobile

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
