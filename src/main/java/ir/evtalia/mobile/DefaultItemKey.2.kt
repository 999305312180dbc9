/*
 * Function object that maps any argument, even null, to null.
 */
package ir.evtalia.mobile

internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
