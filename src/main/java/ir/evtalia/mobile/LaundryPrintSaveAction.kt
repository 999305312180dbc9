/*
 * Packs a context, a workspace code, two callbacks, a device print and eight string states into a
 * no-argument function object, so that invoking it runs saveLaundryPrintDevice with exactly those
 * captured values.
 */
package ir.evtalia.mobile

import android.content.Context
import androidx.compose.runtime.MutableState

internal class LaundryPrintSaveAction(
    private val context: Context,
    private val code: String,
    private val onChange: (String) -> Unit,
    private val onDone: () -> Unit,
    private val print: LaundryDevicePrint,
    private val ip: MutableState<String>,
    private val port: MutableState<String>,
    private val copies: MutableState<String>,
    private val rows: MutableState<String>,
    private val delay: MutableState<String>,
    private val cut: MutableState<String>,
    private val name: MutableState<String>,
    private val error: MutableState<String>
) : () -> Unit {
    /**
     * Each call passes the state holders themselves rather than their current strings.
     */
    override fun invoke() {
        saveLaundryPrintDevice(context, code, onChange, onDone, print, ip, port, copies, rows, delay, cut, name, error)
    }
}
