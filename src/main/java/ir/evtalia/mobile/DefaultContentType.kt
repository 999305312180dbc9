/*
 * Content-type function that returns null for every item, assigning no type.
 */
package ir.evtalia.mobile

object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
