/*
 * Stores typed notes cut to the first 1000 characters; shorter text is kept whole.
 */
package ir.evtalia.mobile

import androidx.compose.runtime.MutableState

internal class ClInvoiceNotesLimit(private val editNotes: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) { editNotes.value = text.take(1000) }
}
