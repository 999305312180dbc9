/*
 * Stores typed color text cut to its first 100 characters; shorter text passes unchanged.
 */
package ir.evtalia.mobile

import androidx.compose.runtime.MutableState

internal class ClInvoiceColorLimit(private val editColor: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) { editColor.value = text.take(100) }
}
