/*
 * Click handler that reports the service's quantity minus one, never below 1, so 1 stays 1.
 */
package ir.evtalia.mobile

internal class DecrementQuantityClick(
    private val onQuantityChange: (Int, Int) -> Unit,
    private val service: LaundryService,
    private val quantity: Int
) : () -> Unit {
    override fun invoke() {
        onQuantityChange(service.id, (quantity - 1).coerceAtLeast(1))
    }
}
