/*
 * Holds a service's id, name, group and a price kept as text.
 */
package ir.evtalia.mobile

data class LaundryService(
    val id: Int,
    val name: String,
    val group: String,
    val price: String
)
