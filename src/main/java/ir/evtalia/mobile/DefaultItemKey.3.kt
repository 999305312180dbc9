/*
 * Function object that ignores its argument and always returns null.
 */
package ir.evtalia.mobile

object DefaultItemKey : (Any) -> Nothing? {
    override fun invoke(it: Any): Nothing? = null
}
