/*
 * Stores typed color text in editColor as is, with no length limit.
 */
package ir.evtalia.mobile

import androidx.compose.runtime.MutableState

internal class ClInvoiceColorInput(private val editColor: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) { editColor.value = text }
}
