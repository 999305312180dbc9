/*
 * Key function that returns null for every item, so no key is supplied.
 * Function object that maps any argument, even null, to null: it ignores its argument and
 * always returns null.
 */
package ir.evtalia.mobile

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
