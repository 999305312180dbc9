/*
 * Lists three courier order tabs for missions and receipt states.
 */
package ir.evtalia.mobile

internal enum class CourierOrderTab {
    NewMissions,
    IssuedReceipts,
    InvoicedReceipts
}
