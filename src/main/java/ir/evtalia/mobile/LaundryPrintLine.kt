/*
 * One receipt line item, with its amounts held as text and extra detail lines.
 */
package ir.evtalia.mobile

data class LaundryPrintLine(
    val name: String,
    val quantity: String,
    val price: String,
    val total: String,
    val details: List<String>,
)
