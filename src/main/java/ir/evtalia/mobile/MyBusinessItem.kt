/*
 * Describes one business entry; jobId defaults to 0, while positionTitle and productCode default
 * to empty.
 */
package ir.evtalia.mobile

data class MyBusinessItem(
    val customerCode: String,
    val businessName: String,
    val businessType: String,
    val symbol: String,
    val jobId: Int = 0,
    val positionTitle: String = "",
    val productCode: String = "",
    /** A person's permissions in this tenant (personnel/tenants); empty for a manager. */
    val permissions: Set<String> = emptySet(),
)
