/*
 * When the effect is disposed, calls onBlocked with false.
 */
package ir.evtalia.mobile

import androidx.compose.runtime.DisposableEffectResult

class ClInvoiceDisposeEffect(private val onBlocked: (Boolean) -> Unit) : DisposableEffectResult {
    override fun dispose() { onBlocked(false) }
}
