/*
 * Click handler that reports the service's quantity plus one, capped at 999, so 999 stays 999.
 */
package ir.evtalia.mobile

internal class IncrementQuantityClick(
    private val onQuantityChange: (Int, Int) -> Unit,
    private val service: LaundryService,
    private val quantity: Int
) : () -> Unit {
    override fun invoke() {
        onQuantityChange(service.id, (quantity + 1).coerceAtMost(999))
    }
}
