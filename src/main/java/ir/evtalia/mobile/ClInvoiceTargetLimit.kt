/*
 * Stores typed target color text cut to its first 100 characters.
 */
package ir.evtalia.mobile

import androidx.compose.runtime.MutableState

internal class ClInvoiceTargetLimit(private val editTarget: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) { editTarget.value = text.take(100) }
}
