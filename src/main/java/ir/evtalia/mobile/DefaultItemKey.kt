/*
 * Key function that returns null for every item, so no key is supplied.
 */
package ir.evtalia.mobile

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
