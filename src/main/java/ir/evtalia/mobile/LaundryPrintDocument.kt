/*
 * Plain value holding receipt content: shop, header lines, item lines, label/value totals and
 * footer.
 */
package ir.evtalia.mobile

data class LaundryPrintDocument(
    val shop: String,
    val header: List<String>,
    val lines: List<LaundryPrintLine>,
    val totals: List<Pair<String, String>>,
    val footer: String,
)
