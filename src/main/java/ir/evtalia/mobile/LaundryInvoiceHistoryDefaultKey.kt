/*
 * A key function that returns null for every item passed to it.
 */
package ir.evtalia.mobile

internal object LaundryInvoiceHistoryDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
