/*
 * Packs a context, a text, two callbacks, a device print and eight string states into a
 * no-argument function object, so that invoking it runs runLaundryPrint with exactly those
 * captured values.
 */
package ir.evtalia.mobile

import android.content.Context
import androidx.compose.runtime.MutableState

internal class LaundryPrintCallback(
    private val context: Context,
    private val text: String,
    private val onChange: (String) -> Unit,
    private val onDone: () -> Unit,
    private val print: LaundryDevicePrint,
    private val state0: MutableState<String>,
    private val state1: MutableState<String>,
    private val state2: MutableState<String>,
    private val state3: MutableState<String>,
    private val state4: MutableState<String>,
    private val state5: MutableState<String>,
    private val state6: MutableState<String>,
    private val state7: MutableState<String>
) : () -> Unit {
    /**
     * Each call passes the state holders themselves rather than their current strings.
     */
    override fun invoke() {
        runLaundryPrint(context, text, onChange, onDone, print, state0, state1, state2, state3, state4, state5, state6, state7)
    }
}
