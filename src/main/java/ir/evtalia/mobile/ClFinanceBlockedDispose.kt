/*
 * Disposal handle for a DisposableEffect that reports the blocked state as false when it is
 * disposed.
 */
package ir.evtalia.mobile

import androidx.compose.runtime.DisposableEffectResult

internal class ClFinanceBlockedDispose(
    private val onBlocked: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onBlocked(false)
    }
}
