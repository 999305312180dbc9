/*
 * Holds one report line as a title paired with an amount stored as text.
 */
package ir.evtalia.mobile

internal data class ReportRow(val title: String, val amount: String)
