/*
 * Function object that ignores its argument and always returns null.
 */
package ir.evtalia.mobile

object LaundryManagerRecordsItemNullContentType : (Any?) -> Nothing? {
    override fun invoke(key: Any?): Nothing? = null
}
