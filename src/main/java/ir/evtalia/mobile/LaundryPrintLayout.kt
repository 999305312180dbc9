/*
 * Describes which parts of a laundry receipt to print and how, with defaults used when the
 * settings JSON lacks a key; from reads that JSON, such as the output of
 * LaundryPrintLayoutStore.merge, into a layout.
 */
package ir.evtalia.mobile

import org.json.JSONObject
import kotlin.ranges.coerceIn

data class LaundryPrintLayout(
    val unitPrice: Boolean = true,
    val notes: Boolean = true,
    val colors: Boolean = true,
    val group: Boolean = true,
    val font: Int = 22,
    val toman: Boolean = false,
    val logo: String = "",
    val address: Boolean = true,
    val phone: Boolean = true,
    val footer: Boolean = true,
    val delivery: Boolean = true,
    val persianDigits: Boolean = true,
) {
    companion object {
        /**
         * Fonts outside the range are clamped, so 30 becomes 26 and 12 becomes 18; digits stay
         * Persian unless printDigits is exactly "en", and toman needs an exact "toman" match.
         */
        fun from(o: JSONObject) = LaundryPrintLayout(
            unitPrice = o.optBoolean("printUnitPrice", true),
            notes = o.optBoolean("printNotes", true),
            colors = o.optBoolean("printColors", true),
            group = o.optBoolean("printGroup", true),
            font = o.optInt("printFont", 22).coerceIn(18, 26),
            toman = o.optString("currencyUnit") == "toman",
            logo = o.optString("localPrintLogo"),
            address = o.optBoolean("printAddress", true),
            phone = o.optBoolean("printPhone", true),
            footer = o.optBoolean("printFooter", true),
            delivery = o.optBoolean("printDelivery", true),
            persianDigits = o.optString("printDigits", "fa") != "en",
        )
    }
}
